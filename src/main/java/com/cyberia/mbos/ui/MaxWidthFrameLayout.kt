package com.cyberia.mbos.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.cyberia.mbos.R
import kotlin.math.max

/**
 * When the available width is larger than maxWidth, children are measured against
 * maxWidth instead of the full width. Below the maximum nothing changes; if maxWidth
 * is 0, behave exactly like a normal FrameLayout.
 */
class MaxWidthFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var maxWidthPx = 0

    init {
        context.obtainStyledAttributes(attrs, R.styleable.MaxWidthFrameLayout).apply {
            maxWidthPx = getDimensionPixelSize(R.styleable.MaxWidthFrameLayout_maxWidth, 0)
            recycle()
        }
    }

    /** Sets the maximum width at runtime. */
    fun setMaxWidth(px: Int) {
        maxWidthPx = px
        requestLayout()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Only intervene when the available width exceeds maxWidth -> measure with the capped
        // width; the layout itself keeps the full width in EXACTLY mode. In every other case
        // defer entirely to the parent measurement.
        if (maxWidthPx <= 0) { super.onMeasure(widthSpec, heightSpec); return }
        val avail = MeasureSpec.getSize(widthSpec)
        if (avail <= maxWidthPx) { super.onMeasure(widthSpec, heightSpec); return }
        val mode = MeasureSpec.getMode(widthSpec)
        super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidthPx, mode), heightSpec)
        val selfW = if (mode == MeasureSpec.EXACTLY) avail else max(maxWidthPx, measuredWidth)
        setMeasuredDimension(selfW, measuredHeight)
    }
}
