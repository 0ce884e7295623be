package com.cyberia.mbos.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * 迷你折线图：保留最近 [capacity] 个点，按窗口内最小 / 最大值自动缩放纵轴。
 *
 * - 从左往右铺点，满了整体左移
 * - 背景 4 条水平网格线
 * - 只有一个点或全部相等时画在中线上
 */
class SparklineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /** 最多保留的点数：每秒一点，两分钟 */
    private val capacity = 120
    private val values = ArrayDeque<Float>(capacity)

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = M3Kit.dp(context, 2).toFloat()
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        color = 0xFF6750A4.toInt()
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = M3Kit.dp(context, 1).toFloat()
        color = 0x33000000
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val path = Path()

    fun setLineColor(color: Int) { linePaint.color = color; invalidate() }

    fun setGridColor(color: Int) { gridPaint.color = color; invalidate() }

    /** 追加一个点（主线程调用） */
    fun push(value: Float) {
        if (values.size >= capacity) values.removeFirst()
        values.addLast(value)
        invalidate()
    }

    /** 清空全部点 */
    fun clear() { values.clear(); invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pad = linePaint.strokeWidth * 2
        val left = paddingLeft + pad
        val right = width - paddingRight - pad
        val top = paddingTop + pad
        val bottom = height - paddingBottom - pad
        if (right <= left || bottom <= top) return

        // Four grid lines, at the top, one third, two thirds and the bottom.
        for (i in 0..3) {
            val y = top + (bottom - top) * i / 3f
            canvas.drawLine(left, y, right, y, gridPaint)
        }
        if (values.isEmpty()) return

        val lo = values.min()
        val hi = values.max()
        val span = hi - lo
        val stepX = (right - left) / (capacity - 1).coerceAtLeast(1)
        fun yOf(v: Float) = if (span <= 0f) (top + bottom) / 2f else bottom - (v - lo) / span * (bottom - top)

        path.reset()
        values.forEachIndexed { i, v ->
            val x = left + i * stepX
            if (i == 0) path.moveTo(x, yOf(v)) else path.lineTo(x, yOf(v))
        }
        canvas.drawPath(path, linePaint)
        // The newest point gets a dot, so a single sample is visible too.
        dotPaint.color = linePaint.color
        canvas.drawCircle(left + (values.size - 1) * stepX, yOf(values.last()), linePaint.strokeWidth * 1.5f, dotPaint)
    }
}
