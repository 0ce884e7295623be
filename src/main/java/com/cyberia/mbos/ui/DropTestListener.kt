package com.cyberia.mbos.ui

import android.widget.TextView
import com.cyberia.mbos.MainActivity
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.sqrt

/** 自由落体/下落检测：通过 g 字段和加速度模检测下落事件，并发出提示音 */
internal class DropTestListener(
    private val activity: MainActivity,
    private val falling: Ref.BooleanRef,
    private val fallStart: Ref.LongRef,
    private val maxG: Ref.DoubleRef,
    private val tvBig: TextView,
    private val records: MutableList<String>,
    private val tvLog: TextView
) : (SensorSnapshot) -> Unit {

    override fun invoke(s: SensorSnapshot) {
        val g = s.g
        // Missing axes count as 0, so x=300, y=400, z=null gives a magnitude of 500.
        val magG = sqrt((s.x ?: 0).toDouble().let { it * it } + (s.y ?: 0).toDouble().let { it * it } + (s.z ?: 0).toDouble().let { it * it })
        activity.runOnUiThread {
            // This fires only on the change into "freefall". Repeated freefall snapshots keep the
            // first start time and peak.
            if (g == "freefall" && !falling.element) {
                falling.element = true
                fallStart.element = System.currentTimeMillis()
                maxG.element = 0.0
                tvBig.text = "下落中…"
                activity.sendLine(Protocol.tone(300, 80))
            } else if (g != "freefall" && falling.element) {
                falling.element = false
                // The landing snapshot carries the impact, so it counts toward the peak.
                if (magG > maxG.element) maxG.element = magG
                val dur = System.currentTimeMillis() - fallStart.element
                // The peak prints with no decimals, so 2600.4 shows as "2600".
                val rec = String.format(Locale.US, "下落 %d ms · 冲击 %.0f mg", dur, maxG.element)
                records.add(0, rec)
                tvBig.text = rec
                tvLog.text = records.take(8).joinToString("\n")
                // An impact over 2500 gives the low 220 tone, otherwise 880.
                activity.sendLine(Protocol.tone(if (maxG.element > 2500.0) 220 else 880, 250))
            }
            // This runs after the state change, so it adds only snapshots taken while falling; the
            // landing snapshot was added in the branch above.
            if (falling.element && magG > maxG.element) maxG.element = magG
        }
    }
}
