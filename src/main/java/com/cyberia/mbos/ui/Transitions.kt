/*
 * Runs two small view animations through ViewPropertyAnimator: a fade that shows or hides a
 * transient view, and a staggered rise-in of a container's visible children. The fade records each
 * view's running direction in a weak map. A repeated call in the same direction returns early. A
 * reversed call cancels the animator and carries on from the current alpha. The entry is dropped
 * when the fade ends or the view jumps to its end state.
 */
package com.cyberia.mbos.ui

import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import java.util.WeakHashMap

/**
 * 页面里的小过渡动画。
 *
 * - [crossFade]：临时视图（转圈、状态文字、加载动效）淡入 / 淡出
 * - [springInCards]：卡片依次上浮弹入
 */
object Transitions {

    private const val FADE_MS = 180L
    private const val SPRING_MS = 420L

    /**
     * 淡入（show = true，先设为 VISIBLE）或淡出（结束后 GONE，透明度复原为 1）。
     * 同方向重复调用无副作用：已显示的不再淡入，已隐藏的不再淡出；
     * 反向调用会接着当前透明度改走另一方向。
     * 未挂到窗口上的视图直接切到终态。
     */
    fun crossFade(view: View, show: Boolean) {
        // A null entry means no fade is in flight; true or false names the direction of the one
        // that is, and decides the early returns below.
        val running = fading[view]
        if (show) {
            // Already fading in, or fully shown with no fade running: nothing to do.
            if (running == true) return
            // Full alpha is required too, so a visible view left at partial alpha is still faded
            // up to 1.
            if (running == null && view.visibility == View.VISIBLE && view.alpha == 1f) return
            view.animate().cancel()
            // Only a hidden view starts from alpha 0; a view caught mid-fade-out keeps its alpha,
            // so the reverse fade starts where the old one stopped.
            if (view.visibility != View.VISIBLE) { view.alpha = 0f; view.visibility = View.VISIBLE }
            // A detached view jumps straight to shown, and any entry is removed so no direction
            // stays recorded for it.
            if (!view.isAttachedToWindow) { view.alpha = 1f; fading.remove(view); return }
            fading[view] = true
            view.animate().alpha(1f).setDuration(FADE_MS).setInterpolator(DecelerateInterpolator())
                .withEndAction { fading.remove(view) }.start()
        } else {
            // Already fading out, or hidden (GONE or INVISIBLE) with no fade running: nothing to do.
            if (running == false) return
            if (running == null && view.visibility != View.VISIBLE) return
            view.animate().cancel()
            // A detached view is hidden at once, and its alpha is put back to 1 so a later plain
            // VISIBLE shows it opaque.
            if (!view.isAttachedToWindow) { view.visibility = View.GONE; view.alpha = 1f; fading.remove(view); return }
            fading[view] = false
            view.animate().alpha(0f).setDuration(FADE_MS).setInterpolator(DecelerateInterpolator())
                .withEndAction { view.visibility = View.GONE; view.alpha = 1f; fading.remove(view) }.start()
        }
    }

    /**
     * 容器里每个可见子视图从下方 24 dp、透明处弹入，第 i 个延迟 i × staggerMs 毫秒。
     */
    fun springInCards(container: ViewGroup, staggerMs: Long) {
        // 24 dp converted to pixels for this context's density; every child starts the same
        // distance below its resting place.
        val offset = M3Kit.dp(container.context, 24).toFloat()
        // Counts only visible children, so hidden ones leave no gap: with staggerMs 60 the first
        // three visible cards start at 0, 60 and 120 ms.
        var index = 0
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child.visibility != View.VISIBLE) continue
            // Stops any rise still running, so the reset to alpha 0 is not fought by an older
            // animator.
            child.animate().cancel()
            child.alpha = 0f
            child.translationY = offset
            // Overshoot tension 1.2 carries the card slightly past its resting place before it
            // settles.
            child.animate().alpha(1f).translationY(0f)
                .setStartDelay(index * staggerMs)
                .setDuration(SPRING_MS)
                .setInterpolator(OvershootInterpolator(1.2f))
                .start()
            index++
        }
    }

    /** 正在进行的淡入（true）/ 淡出（false）；只在主线程读写 */
    private val fading = WeakHashMap<View, Boolean>()
}
