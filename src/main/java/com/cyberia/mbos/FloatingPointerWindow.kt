/*
 * Provides the pointer service's small overlay with a state line, a warning line that stays hidden
 * until set, and four buttons that call the lambdas passed in, plus file-level helpers shared with
 * the debug console. overlayParams builds the window params, addOverlay checks the overlay
 * permission before adding, and dragOverlay moves a window by rewriting that same params object.
 * Each window keeps a single lp, which dragging changes in place, so removing and re-adding the
 * window keeps the last dragged position. show and hide are guarded by shown, so repeated calls do
 * nothing.
 */
package com.cyberia.mbos

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.cyberia.mbos.ui.M3Kit

/**
 * 指针服务的悬浮控制窗：连接状态、无障碍提示，以及停止 / 归中 / 灵敏度 −/+ 四个按钮。
 * 按住状态行可拖动整个窗口。没有悬浮窗权限时 [show] 抛异常，由 [PointerService] 吞掉。
 */
class FloatingPointerWindow(
    context: Context,
    onStop: () -> Unit,
    onRecenter: () -> Unit,
    onSensDown: () -> Unit,
    onSensUp: () -> Unit,
) {
    // 服务自身没有主题，按钮需要应用主题才能解析 Material 属性
    private val ctx = ContextThemeWrapper(context, R.style.Theme_MBOS)
    private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Opens 12dp from the left and 160dp from the top, sized to its content.
     */
    private val lp = overlayParams(M3Kit.dp(ctx, 12), M3Kit.dp(ctx, 160))
    private var shown = false

    private val tvState = TextView(ctx).apply {
        setText(R.string.pointer_float_disconnected)
        setPadding(M3Kit.dp(ctx, 6), M3Kit.dp(ctx, 4), M3Kit.dp(ctx, 6), M3Kit.dp(ctx, 4))
    }
    private val tvWarn = TextView(ctx).apply {
        setTextColor(0xFFE65100.toInt())
        setPadding(M3Kit.dp(ctx, 6), 0, M3Kit.dp(ctx, 6), M3Kit.dp(ctx, 4))
        // Hidden until setWarn receives a non-null message.
        visibility = View.GONE
    }
    private val root = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.bg_overlay_sim)
        setPadding(M3Kit.dp(ctx, 8), M3Kit.dp(ctx, 6), M3Kit.dp(ctx, 8), M3Kit.dp(ctx, 6))
        addView(tvState)
        addView(tvWarn)
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(M3Kit.button(ctx, "归中", M3Kit.ButtonStyle.TONAL, onRecenter))
            addView(M3Kit.button(ctx, "灵敏度 −", M3Kit.ButtonStyle.TONAL, onSensDown))
            addView(M3Kit.button(ctx, "灵敏度 +", M3Kit.ButtonStyle.TONAL, onSensUp))
            addView(M3Kit.button(ctx, ctx.getString(R.string.pointer_float_stop), M3Kit.ButtonStyle.FILLED, onStop))
            // 四个按钮去掉最小宽度、收窄内边距，320dp 宽的屏上也整行放得下
            for (i in 0 until childCount) (getChildAt(i) as TextView).apply {
                minWidth = 0; minimumWidth = 0
                setPaddingRelative(M3Kit.dp(ctx, 12), paddingTop, M3Kit.dp(ctx, 12), paddingBottom)
            }
        })
    }

    /**
     * Only the state line is the drag handle, so the buttons keep their clicks.
     */
    init { dragOverlay(tvState, root, lp) }

    fun show() {
        if (shown) return
        // May throw SecurityException before shown is set; the window then stays hidden and the
        // exception goes to the caller.
        addOverlay(ctx, root, lp)
        shown = true
    }

    fun hide() {
        if (!shown) return
        // Removal errors are swallowed and shown is still cleared.
        runCatching { wm.removeView(root) }
        shown = false
    }

    fun setConnected(connected: Boolean) {
        tvState.setText(if (connected) R.string.pointer_float_running else R.string.pointer_float_disconnected)
    }

    /** null 清掉提示。 */
    fun setWarn(msg: String?) {
        // Only null hides the line; an empty string leaves it visible but blank.
        tvWarn.text = msg.orEmpty()
        tvWarn.visibility = if (msg == null) View.GONE else View.VISIBLE
    }
}

/** 悬浮窗布局参数：应用悬浮层，左上角起算 (x, y)，默认不抢焦点、不拦截窗外触摸。 */
internal fun overlayParams(x: Int, y: Int): WindowManager.LayoutParams = WindowManager.LayoutParams(
    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
    PixelFormat.TRANSLUCENT,
).apply { gravity = Gravity.TOP or Gravity.START; this.x = x; this.y = y }

/**
 * 加一个悬浮窗。与系统一致：没有悬浮窗权限时不建窗，抛 [SecurityException]
 * （真机上 addView 此时抛 BadTokenException），调用方据此降级。
 */
internal fun addOverlay(ctx: Context, view: View, lp: WindowManager.LayoutParams) {
    // The permission is checked first, so a missing grant always shows up as SecurityException,
    // and the view is added through the WindowManager of the ctx passed in.
    if (!Settings.canDrawOverlays(ctx)) throw SecurityException("未授予悬浮窗权限")
    (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, lp)
}

/** 按住 [handle] 拖动整个悬浮窗 [root]。 */
@SuppressLint("ClickableViewAccessibility")
internal fun dragOverlay(handle: View, root: View, lp: WindowManager.LayoutParams) {
    // Start position and finger position are captured at each touch-down and live in this closure,
    // so each handle has its own copies.
    var startX = 0
    var startY = 0
    var downX = 0f
    var downY = 0f
    handle.setOnTouchListener { _, e ->
        when (e.actionMasked) {
            // Returning true on DOWN is what makes the handle receive the following MOVE events.
            MotionEvent.ACTION_DOWN -> { startX = lp.x; startY = lp.y; downX = e.rawX; downY = e.rawY; true }
            MotionEvent.ACTION_MOVE -> {
                // New position is the start position plus the finger's raw screen travel since
                // DOWN; for example start x 24, DOWN rawX 100 and MOVE rawX 130 give x 54. Raw
                // coordinates are used because the handle itself moves under the finger.
                lp.x = startX + (e.rawX - downX).toInt()
                lp.y = startY + (e.rawY - downY).toInt()
                // Update errors are ignored; lp already holds the new position either way.
                runCatching {
                    (root.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).updateViewLayout(root, lp)
                }
                true
            }
            else -> false
        }
    }
}
