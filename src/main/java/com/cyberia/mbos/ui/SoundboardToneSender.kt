package com.cyberia.mbos.ui

import com.cyberia.mbos.MainActivity

// Lambda body for `{ f, ms -> sendLine(Protocol.tone(f, ms)) }`, run on the UI thread.
internal class SoundboardToneSender(private val activity: MainActivity) : (Int, Int) -> Unit {
    override fun invoke(f: Int, ms: Int) {
        // Posted to the UI thread regardless of the calling thread.
        activity.runOnUiThread { activity.sendLine(Protocol.tone(f, ms)) }
    }
}
