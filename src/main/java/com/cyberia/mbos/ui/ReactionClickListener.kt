package com.cyberia.mbos.ui

import android.view.View
import android.widget.TextView
import com.cyberia.mbos.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Forwards clicks to onReactionClick. running and goAt are Ref cells, so values written there
 * persist across clicks.
 */
class ReactionClickListener(
    val running: Ref.BooleanRef,
    val goAt: Ref.LongRef,
    val tvBig: TextView,
    val activity: MainActivity,
    val tvBest: TextView,
    val ticker: M3Kit.Ticker
) : View.OnClickListener {
 override fun onClick(view: View) {
  onReactionClick(running, goAt, tvBig, activity, tvBest, ticker, view)
 }
}
