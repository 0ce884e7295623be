/*
 * Clears the shared playing flag and disables the stop button, doing the view change on the UI
 * thread.
 */
package com.cyberia.mbos.ui

import com.google.android.material.button.MaterialButton
import com.cyberia.mbos.MainActivity
import kotlin.jvm.internal.Ref

// Lambda body for `{ playing.element = false; runOnUiThread { stopButton.isEnabled = false } }`
internal class TunePadStopButton(
    private val playing: Ref.BooleanRef,
    private val activity: MainActivity,
    private val stopButton: MaterialButton,
) : () -> Unit {
    override fun invoke() {
        // Set at once on the calling thread, before the button update is queued.
        playing.element = false
        // runOnUiThread runs this at once on the UI thread, or posts it from any other thread.
        activity.runOnUiThread { stopButton.isEnabled = false }
    }
}
