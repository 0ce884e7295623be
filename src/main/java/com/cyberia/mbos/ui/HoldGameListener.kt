/*
 * Times how long the sensor's a flag stays true and scores the duration against targetSec. Ref
 * cells shared with the caller keep the previous reading, hold flag, start time and round count
 * between snapshots, so snapshots must arrive in order.
 */
package com.cyberia.mbos.ui

import android.widget.TextView
import com.cyberia.mbos.MainActivity
import kotlin.jvm.internal.Ref

internal class HoldGameListener(
    private val prevA: Ref.BooleanRef,
    private val holding: Ref.BooleanRef,
    private val holdStart: Ref.LongRef,
    private val activity: MainActivity,
    private val tick: M3Kit.Ticker,
    private val targetSec: Ref.IntRef,
    private val rounds: Ref.IntRef,
    private val tvBig: TextView,
    private val tvSub: TextView
) : (SensorSnapshot) -> Unit {
 override fun invoke(s: SensorSnapshot) {
  if (s.a && !prevA.element) {
   holding.element = true; holdStart.element = System.currentTimeMillis()
   activity.runOnUiThread { tvBig.text = "0.00 s"; tvSub.text = "别松手…"; tick.start() }
  } else if (!s.a && prevA.element && holding.element) {
   holding.element = false; tick.stop()
   // For example, 3250 ms held with a target of 3 gives 3.25 s, err 0.25 and the top verdict.
   val elapsed = (System.currentTimeMillis() - holdStart.element) / 1000.0
   val err = Math.abs(elapsed - targetSec.element)
   rounds.element++
   val verdict = when { err < 0.3 -> "大师级时间感！"; err < 0.8 -> "相当准"; err < 1.5 -> "还不错"; else -> "差得有点多" }
   activity.runOnUiThread {
    tvBig.text = String.format(java.util.Locale.US, "%.2f s", elapsed)
    tvSub.text = "误差 ${String.format(java.util.Locale.US, "%.2f", err)}s · $verdict（第 ${rounds.element} 轮）"
    activity.sendLine(Protocol.number((elapsed * 100).toInt()))
    activity.sendLine(Protocol.tone(if (err < 0.3) 1568 else 660, 250))
   }
  }
  // Saved last so the next snapshot can detect press and release edges.
  prevA.element = s.a
 }
}
