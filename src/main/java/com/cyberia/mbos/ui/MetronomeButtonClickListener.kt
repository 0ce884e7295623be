package com.cyberia.mbos.ui

import android.view.View
import com.google.android.material.button.MaterialButton
import com.cyberia.mbos.MainActivity
import kotlin.jvm.internal.Ref

// Click listener that forwards the captured metronome state to the start / stop handler.
class MetronomeButtonClickListener(
    val running: Ref.BooleanRef,
    val button: MaterialButton,
    val beat: Ref.IntRef,
    val ticker: M3Kit.Ticker,
    val activity: MainActivity,
) : View.OnClickListener {
    /**
     * The Ref holders are passed by reference, so changes the handler makes persist across clicks.
     */
    override fun onClick(view: View) {
        onMetronomeButtonClick(running, button, beat, ticker, activity, view)
    }
}
