package com.cyberia.mbos.ui

import com.cyberia.mbos.MainActivity

// Lambda body for `{ f, ms -> sendLine(Protocol.tone(f, ms)) }`.
// Wraps [MainActivity.sendLine] in [MainActivity.runOnUiThread].
internal class DoorbellToneSender(private val activity: MainActivity) : (Int, Int) -> Unit {
    override fun invoke(f: Int, ms: Int) {
        // sendLine always runs on the UI thread, whichever thread invokes this sender.
        activity.runOnUiThread { activity.sendLine(Protocol.tone(f, ms)) }
    }
}
