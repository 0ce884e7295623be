/*
 * Snapshots without a temperature reading are skipped. Each reading is rendered on the UI thread,
 * with the shared Ref holders for min, max, sum, count, unit choice and alarm flag passed to
 * renderThermometerReading, so they persist across calls.
 */
package com.cyberia.mbos.ui

import android.widget.TextView
import com.cyberia.mbos.MainActivity
import kotlin.jvm.internal.Ref

/** 体温计：每收到一个温度读数，就在 UI 线程交给 render 刷新显示与 最小/最高/平均 统计。 */
internal class ThermometerListener(
    private val activity: MainActivity,
    private val minT: Ref.ObjectRef<Double?>, private val maxT: Ref.ObjectRef<Double?>,
    private val sumT: Ref.DoubleRef, private val count: Ref.IntRef,
    private val tvBig: TextView, private val fahrenheit: Ref.BooleanRef,
    private val tvStats: TextView,
    private val alarmed: Ref.BooleanRef
) : (SensorSnapshot) -> Unit {
    override fun invoke(s: SensorSnapshot) { s.t?.let { v ->
        activity.runOnUiThread {
            renderThermometerReading(minT, maxT, sumT, count, tvBig, fahrenheit, tvStats, alarmed, activity, v)
        }
    } }
}
