package com.cyberia.mbos.ui

import android.view.View
import android.widget.TextView
import com.cyberia.mbos.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Forwards clicks to onTimerClick. flag and startTime are Ref cells, so values written there
 * persist across clicks.
 */
class ConsoleMoreGameKtLambda7(
    val flag: Ref.BooleanRef,
    val startTime: Ref.LongRef,
    val label: TextView,
    val activity: MainActivity,
    val label1: TextView,
    val otherActivity: MainActivity,
    val ticker: M3Kit.Ticker
) : View.OnClickListener {
 override fun onClick(view: View) {
  onTimerClick(flag, startTime, label, activity, label1, otherActivity, ticker, view)
 }
}
