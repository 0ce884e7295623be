/*
 * Turns each raw pointer report into screen actions, reading the profile again on every call.
 * consume passes the deltas through deadzone, smoothing, curve and scroll clamp, then emits button
 * actions only on press or release edges. Smoothed values, last button states and the drag flag
 * persist across calls until reset clears them.
 */
package com.cyberia.mbos.ui

import com.cyberia.mbos.util.PointerProfile
import kotlin.math.abs

/**
 * 把原始 HID 输入 (dx, dy, a, b) 映射成屏幕动作。
 * 死区/平滑/曲线来自 PointerProfile，按键映射来自 PointerProfile 的 btnA/btnB。
 */
class MouseEngine(private val profile: () -> PointerProfile) {

    sealed class Action {
        data class Move(val dx: Float, val dy: Float) : Action()
        object Tap : Action()
        object DoubleTap : Action()
        data class Finger(val down: Boolean) : Action()
    }

    private var sx = 0f
    private var sy = 0f
    private var lastA = false
    private var lastB = false
    var dragging = false
        private set

    fun consume(rawDx: Int, rawDy: Int, a: Boolean, b: Boolean): List<Action> {
        val p = profile()
        val out = ArrayList<Action>()

        var dx = rawDx.toFloat()
        var dy = rawDy.toFloat()

        // 1) 死区：静止抖动直接吞掉
        if (abs(dx) < p.deadzone) dx = 0f
        if (abs(dy) < p.deadzone) dy = 0f

        // 2) 平滑：指数滑动平均，压抖动
        val sm = p.smoothing.coerceIn(0f, 1f)
        if (sm > 0f) {
            // Example with smoothing 0.5, starting from rest: two inputs of 10 yield 5, then 7.5.
            sx = sx * (1f - sm) + dx * sm
            sy = sy * (1f - sm) + dy * sm
            dx = sx
            dy = sy
        } else {
            sx = dx
            sy = dy
        }

        // 3) 灵敏度 + 可选变速曲线（慢=精细、快=跨屏）
        dx = applyCurve(dx, p)
        dy = applyCurve(dy, p)

        // 4) 滚动模式：只竖向
        if (p.scrollMode) {
            dx = 0f
            dy *= 1.4f
        }

        // 5) 左键边沿 → 按 btnA 映射
        if (a && !lastA) mapButton(p.btnA, true)?.let { out += it }
        if (!a && lastA) mapButton(p.btnA, false)?.let { out += it }
        // 6) 右键边沿 → 按 btnB 映射
        if (b && !lastB) mapButton(p.btnB, true)?.let { out += it }
        if (!b && lastB) mapButton(p.btnB, false)?.let { out += it }
        lastA = a
        lastB = b

        // 7) 有位移才输出 Move
        if (dx != 0f || dy != 0f) out += Action.Move(dx, dy)
        return out
    }

    private fun applyCurve(v: Float, p: PointerProfile): Float {
        // Example with sens 1: an input of 10 gives 10 plus (10-4)*10*0.06 = 3.6, so 13.6, while
        // an input of 3 stays 3.
        if (p.curve != "exp") return v * p.sens
        val mag = abs(v)
        // 小输入保持线性(精细)，大输入非线性放大(跨屏)
        val base = p.sens * mag
        val boost = if (mag > 4f) {
            // 超过阈值按幅度平方加成
            (mag - 4f) * mag * 0.06f * p.sens
        } else 0f
        val sign = Math.signum(v)
        return sign * (base + boost)
    }

    private fun mapButton(action: String, downEdge: Boolean): Action? {
        // A drag press sets dragging and its release clears it, so the drag lasts while the button
        // is held; tap and double act only on press.
        if (!downEdge) {
            // 抬起：仅拖拽中的 drag 键发出 Finger(false)，其余忽略
            if (action == "drag" && dragging) { dragging = false; return Action.Finger(false) }
            return null
        }
        return when (action) {
            "tap" -> Action.Tap
            "double" -> Action.DoubleTap
            "drag" -> { dragging = !dragging; Action.Finger(dragging) }
            else -> null
        }
    }

    /**
     * Clears state without emitting Finger(false), even in the middle of a drag.
     */
    fun reset() { sx = 0f; sy = 0f; lastA = false; lastB = false; dragging = false }
}
