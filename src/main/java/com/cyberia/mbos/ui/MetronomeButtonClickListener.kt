package com.cyberia.mbos.ui

import android.view.View
import com.google.android.material.button.MaterialButton
import com.cyberia.mbos.MainActivity
import kotlin.jvm.internal.Ref

// Click listener that forwards the captured sound-console state to the click handler.
class SoundButtonClickListener(
    val flag: Ref.BooleanRef,
    val button: MaterialButton,
    val counter: Ref.IntRef,
    val ticker: M3Kit.Ticker,
    val activity: MainActivity,
) : View.OnClickListener {
    /**
     * The Ref holders are passed by reference, so changes the handler makes persist across clicks.
     */
    override fun onClick(view: View) {
        onSoundButtonClick(flag, button, counter, ticker, activity, view)
    }
}
