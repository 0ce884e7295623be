/*
 * Draws a progress bar as a rounded track background with a child View whose width is set as a
 * share of the track width. Both fraction changes and size changes go through applyFraction, and
 * onSizeChanged rounds the ends of the track and the fill into pills.
 */
package com.cyberia.mbos.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.R
import com.cyberia.mbos.util.themeColor

/**
 * 纯 View 的进度条：圆角轨道 + 按比例填充。
 */
class ProgressTrack @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val trackBg = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(themeColor(context, R.attr.colorSurfaceVariant))
    }
    private val fillBg = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(themeColor(context, R.attr.colorPrimary))
    }
    private val fill = View(context).apply { background = fillBg }

    /** 填充比例 0f..1f */
    var fraction: Float = 0f
        set(value) { field = value.coerceIn(0f, 1f); applyFraction() }

    init {
        background = trackBg
        addView(fill, LayoutParams(0, LayoutParams.MATCH_PARENT))
    }

    /** 按主题属性换填充色 */
    fun setFillColorAttr(attr: Int) { fillBg.setColor(themeColor(context, attr)) }

    private fun applyFraction() {
        val w = width
        // Before layout the width is 0, so a fraction set early is kept and applied later by
        // onSizeChanged.
        if (w <= 0) return
        val lp = fill.layoutParams
        // Example: a width of 200 and a fraction of 0.25 give a 50 pixel fill.
        lp.width = (w * fraction).toInt().coerceIn(0, w)
        fill.layoutParams = lp
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (h > 0 && h != oldh) {
            // Using half the height as the radius makes the ends fully round.
            val r = h / 2f
            trackBg.cornerRadius = r
            fillBg.cornerRadius = r
        }
        applyFraction()
    }
}
