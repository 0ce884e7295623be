package com.cyberia.mbos.ui

import android.widget.TextView
import com.cyberia.mbos.MainActivity
import kotlin.jvm.internal.Ref

// Runnable that forwards the captured beat label and counters to the metronome tick handler.
class MetronomeTickRunnable(
    val tvBeat: TextView,
    val beat: Ref.IntRef,
    val activity: MainActivity,
    val meter: Ref.LongRef,
    val running: Ref.BooleanRef,
) : Runnable {
    override fun run() {
        // Holders are passed as-is, so values written here are seen by later ticks.
        runMetronomeTick(tvBeat, beat, activity, meter, running)
    }
}
