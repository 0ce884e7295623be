/*
 * Draws a centered row of rounded squares that swell and fade in a travelling wave, tinted with
 * the theme's primary color. An endlessly repeating 1400 ms animator writes a 0–1 phase into a
 * shared field and requests a redraw, and onDraw turns that phase into each block's size and
 * alpha. The animation starts on attach and is cancelled on detach, and the color is resolved
 * again on each attach.
 */
package com.cyberia.mbos.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.google.android.material.R
import com.cyberia.mbos.util.themeColor
import kotlin.math.sin

/**
 * 小积木风格加载动效——数个小方块起伏跳动，适用于连接读取等等待场景。
 *
 * - 使用 themeColor(colorPrimary) 着色，随主题自适配
 * - ValueAnimator 驱动无限循环（1400 ms），各块依相位差起伏
 * - 纯 Canvas 渲染
 * - 默认 4 块，可通过 setBlockCount 调整
 */
class BlockLoadingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val rect = RectF()
    private var phase = 0f

    private var blockCount = 4
    private var blockSize = 0
    private var gap = 0

    /**
     * Phase climbs from 0 to 1 once per cycle and restarts; every update triggers a redraw.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1400L
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener {
            phase = it.animatedValue as Float
            invalidate()
        }
    }

    init {
        val dp = resources.displayMetrics.density
        blockSize = (14 * dp).toInt()
        gap = (10 * dp).toInt()
        paint.color = resolveColor()
    }

    /** 解析主题主色，解析失败时回退为紫色 */
    private fun resolveColor(): Int {
        return runCatching {
            context.themeColor(R.attr.colorPrimary)
        }.getOrDefault(0xFF6750A4.toInt())
    }

    /** 设置方块数量（限制在 2～8） */
    fun setBlockCount(n: Int) {
        // Out-of-range counts are clamped, so 12 becomes 8; layout is requested because the
        // measured width depends on the count.
        blockCount = n.coerceIn(2, 8)
        requestLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        paint.color = resolveColor()
        // The isStarted check keeps a running animation from restarting if the view is attached
        // again.
        if (!animator.isStarted) animator.start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At density 1 with 4 blocks this is 4*14 + 3*10 = 86 px.
        val totalW = blockCount * blockSize + (blockCount - 1) * gap
        val minH = (28 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(
            resolveSize(totalW, widthMeasureSpec),
            resolveSize(minH, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val totalW = blockCount * blockSize + (blockCount - 1) * gap
        val startX = (width - totalW) / 2f
        val cy = height / 2f

        for (i in 0 until blockCount) {
            // 每颗方块相位错开，形成波浪感
            val p = (phase + i.toFloat() / blockCount) % 1f
            // 正弦曲线起伏：0.45～1.0 比例缩放
            val wave = (sin(p * Math.PI * 2).toFloat() * 0.5f + 0.5f)
            // Wave runs 0–1, so scale spans 0.45–1.0 and alpha spans 60–255.
            val scale = 0.45f + 0.55f * wave
            val size = blockSize * scale
            // The shrunken block is centered in its full-size slot, so the spacing between blocks
            // stays fixed.
            val x = startX + i * (blockSize + gap) + (blockSize - size) / 2f
            val y = cy - size / 2f
            rect.set(x, y, x + size, y + size)
            paint.alpha = (60 + 195 * wave).toInt().coerceIn(0, 255)
            val r = size / 3.2f
            canvas.drawRoundRect(rect, r, r, paint)
        }
    }
}
