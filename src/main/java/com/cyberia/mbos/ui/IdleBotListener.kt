/*
 * Greets once with a tone and a blink after a stretch with no motion, button or gesture input; the
 * next activity wakes it and clears the display. The previous x/y/z, last activity time and
 * greeting flag live in shared Ref holders, so they carry across calls.
 */
package com.cyberia.mbos.ui

import android.widget.TextView
import com.cyberia.mbos.MainActivity
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/** 待机：久无动作→打招呼；一动就醒。
 *  prev 存上帧 x/y/z；lastActiveAt 最近活动时间戳；greeting 打过招呼标记。 */
internal class IdleBotListener(
    private val prev: Ref.ObjectRef<Triple<Int,Int,Int>?>, private val lastActiveAt: Ref.LongRef,
    private val greeting: Ref.BooleanRef, private val activity: MainActivity,
    private val tvBig: TextView, private val tvSub: TextView,
    private val idleSec: Ref.IntRef
) : (SensorSnapshot) -> Unit {
    override fun invoke(s: SensorSnapshot) {
        // 活动判定：x/y/z 变化 / 按键 / 手势
        val cur = Triple(s.x ?: 0, s.y ?: 0, s.z ?: 0)
        val p = prev.element
        prev.element = cur
        // Movement is the summed absolute change over the three axes. For example, 50+50+30=130
        // exceeds 120 and counts. The first snapshot never counts, because prev is still null.
        val moved = p != null && (abs(cur.first - p.first) + abs(cur.second - p.second) + abs(cur.third - p.third)) > 120
        val active = moved || s.a || s.b || s.g != null
        if (active) {
            lastActiveAt.element = System.currentTimeMillis()
            if (greeting.element) {
                greeting.element = false
                activity.runOnUiThread { tvBig.text = "待机"; activity.sendLine(Protocol.clear()) } // 一动就醒
            }
        }
        val idle = (System.currentTimeMillis() - lastActiveAt.element) / 1000
        activity.runOnUiThread {
            tvSub.text = "已空闲 ${idle}s（阈值 ${idleSec.element}s）"
            // Setting the flag here limits the tone and blink to once per idle stretch, until
            // activity clears it.
            if (!greeting.element && idle >= idleSec.element) {
                greeting.element = true
                tvBig.text = "打招呼中"
                activity.sendLine(Protocol.tone(660, 120))
                blinkIdleBotGreeting(activity)
            }
        }
    }
}
