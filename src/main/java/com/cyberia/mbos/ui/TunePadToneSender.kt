package com.cyberia.mbos.ui

import com.cyberia.mbos.MainActivity

// Lambda body for `{ f, ms -> sendLine(Protocol.tone(f, ms)) }`, run on the UI thread.
internal class TunePadToneSender(private val activity: MainActivity) : (Int, Int) -> Unit {
    override fun invoke(f: Int, ms: Int) {
        // The tone line is sent from the UI thread, not the caller's.
        activity.runOnUiThread { activity.sendLine(Protocol.tone(f, ms)) }
    }
}
