package com.cyberia.mbos.ui

import android.widget.TextView
import com.cyberia.mbos.MainActivity
import kotlin.jvm.internal.Ref

// Runnable that forwards the captured label and counters to the tick handler.
class SoundTickRunnable(
    val label: TextView,
    val counter: Ref.IntRef,
    val activity: MainActivity,
    val time: Ref.LongRef,
    val flag: Ref.BooleanRef,
) : Runnable {
    override fun run() {
        // Holders are passed as-is, so values written here are seen by later ticks.
        runSoundTick(label, counter, activity, time, flag)
    }
}
