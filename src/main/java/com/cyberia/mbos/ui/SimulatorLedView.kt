package com.cyberia.mbos.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.cyberia.mbos.R
import kotlin.math.min

/**
 * 模拟器 5×5 LED 点阵预览（悬浮窗里的 ledPreview）。
 *
 * 用法：把 `SimulatorConnection.snapshot().led` 交给 [setMatrix]。
 * 每格亮度 0..9（模拟器只用 0 / 9），0 为灭灯色 `mb_led_off`，9 为亮灯色 `mb_led_on`，中间按比例混色。
 * 视图保持正方形，格子为圆角方块。
 */
class SimulatorLedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val levels = Array(5) { IntArray(5) }
    private val onColor = ContextCompat.getColor(context, R.color.mb_led_on)
    private val offColor = ContextCompat.getColor(context, R.color.mb_led_off)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val cell = RectF()

    /**
     * 显示一帧点阵：led[y][x]，亮度 0..9（越界按边界算；缺行缺列视为灭）。
     * 数组会被复制，之后改动传入的数组不影响显示。主线程调用。
     */
    fun setMatrix(led: Array<IntArray>) {
        for (y in 0..4) for (x in 0..4) levels[y][x] = (led.getOrNull(y)?.getOrNull(x) ?: 0).coerceIn(0, 9)
        invalidate()
    }

    /** 当前某格的亮度 0..9 */
    fun levelAt(x: Int, y: Int): Int = levels[y][x]

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Wrap content asks for 5 cells of 14 dp with 4 dp gaps; the result is kept square.
        val want = M3Kit.dp(context, 5 * 14 + 4 * 4)
        val padH = paddingLeft + paddingRight
        val padV = paddingTop + paddingBottom
        val side = min(resolveSize(want + padH, widthMeasureSpec) - padH,
            resolveSize(want + padV, heightMeasureSpec) - padV).coerceAtLeast(0)
        setMeasuredDimension(
            resolveSize(side + padH, widthMeasureSpec),
            resolveSize(side + padV, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val side = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (side <= 0f) return
        // Gaps are a fifth of a cell: 5 cells + 4 gaps = 5.8 cell widths.
        val size = side / 5.8f
        val gap = size * 0.2f
        val ox = paddingLeft + (width - paddingLeft - paddingRight - side) / 2f
        val oy = paddingTop + (height - paddingTop - paddingBottom - side) / 2f
        val r = size * 0.2f
        for (y in 0..4) for (x in 0..4) {
            paint.color = blend(offColor, onColor, levels[y][x] / 9f)
            val l = ox + x * (size + gap)
            val t = oy + y * (size + gap)
            cell.set(l, t, l + size, t + size)
            canvas.drawRoundRect(cell, r, r, paint)
        }
    }

    private fun blend(a: Int, b: Int, f: Float): Int = Color.argb(
        (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * f).toInt(),
        (Color.red(a) + (Color.red(b) - Color.red(a)) * f).toInt(),
        (Color.green(a) + (Color.green(b) - Color.green(a)) * f).toInt(),
        (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f).toInt(),
    )
}
