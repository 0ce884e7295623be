/*
 * Counts shake snapshots that pass the gate, then on the UI thread redraws the total and the
 * per-minute rate since the start time. The first time the count reaches the target, it sends a
 * tone, a pattern and a snack message.
 */
package com.cyberia.mbos.ui

import android.widget.TextView
import com.cyberia.mbos.MainActivity
import java.util.Locale
import kotlin.jvm.internal.Ref

/** 摇晃计数：统计 shake 次数，达标时发送提示音和图案，刷新 UI */
internal class ShakeCountListener(
    private val shakeGate: M3Kit.ShakeGate,
    private val count: Ref.IntRef,
    private val startAt: Long,
    private val activity: MainActivity,
    private val tvBig: TextView,
    private val tvRate: TextView,
    private val reached: Ref.BooleanRef,
    private val target: Ref.IntRef
) : (SensorSnapshot) -> Unit {

    override fun invoke(s: SensorSnapshot) {
        if (s.g != "shake") return
        val now = System.currentTimeMillis()
        if (!shakeGate.allow(700, now)) return
        count.element++
        val minutes = (now - startAt) / 60000.0
        activity.runOnUiThread {
            tvBig.text = count.element.toString()
            // Below 0.05 minutes (3 s) the rate stays 0.0 so early shakes don't give huge values;
            // e.g. 12 shakes after 2 minutes give 6.0.
            val rate = if (minutes < 0.05) 0.0 else count.element / minutes
            tvRate.text = String.format(Locale.US, "频率 %.1f 次/分", rate)
            // The reached flag lets the reward fire only once, even as the count keeps rising past
            // the target.
            if (!reached.element && count.element >= target.element) {
                reached.element = true
                activity.sendLine(Protocol.tone(1568, 400))
                activity.sendLine(Protocol.show(rowsToMatrix(listOf(
                    "00000", "01010", "00000", "00100", "01010"))))
                activity.featureSnack("达成目标 ${target.element} 次！")
            }
        }
    }
}
