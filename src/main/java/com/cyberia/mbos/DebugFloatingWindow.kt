/*
 * Builds a draggable debug console overlay in code: a header with title, collapse, developer page
 * and close buttons sits above a body made of a tab row and three pages (command sending, the
 * DebugBus packet log, and a report writer). Actions that belong to the owning service leave
 * through Callbacks, while the pages call DebugBus and DebugReport directly. The window starts
 * non-focusable. Touching an input turns focus on, and a touch outside the window turns it off
 * again; both do this by rewriting lp and updating the attached view. show() adds root and starts
 * the packet ticker, and hide() stops the ticker before removing root.
 */
package com.cyberia.mbos

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.cyberia.mbos.ui.M3Kit
import com.cyberia.mbos.ui.mainHandler
import com.cyberia.mbos.util.DebugBus
import com.cyberia.mbos.util.DebugReport

/**
 * 调试控制台悬浮窗（由 [DebugConsoleService] 显示）。代码建窗，三个页签：
 *  - 指令：输入任意指令发送、常用指令一键发送、模拟一行接收数据；
 *  - 抓包：[DebugBus] 抓到的收发记录，每秒刷新；
 *  - 上报：写现象描述，生成诊断报告并分享。
 * 按住标题栏可拖动；窗口的动作经 [Callbacks] 交回服务。
 */
class DebugFloatingWindow(private val context: Context, val callbacks: Callbacks) {

    /** 浮窗交回给服务的动作。 */
    interface Callbacks {
        fun onOpenDevPage()
        fun onForceCrash()
        fun onStopService()
        fun onToast(msg: String)
        /** [path] 是已保存的报告文件。 */
        fun onShare(path: String)
    }

    /**
     * Used for removing root and for focus updates; addOverlay and dragOverlay look up their own
     * WindowManager from the context they receive.
     */
    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * The window opens 8dp from the left and 96dp from the top with a fixed 300dp width;
     * FLAG_WATCH_OUTSIDE_TOUCH makes the system send ACTION_OUTSIDE to root, which the init
     * listener uses to drop focus.
     */
    private val lp = overlayParams(M3Kit.dp(context, 8), M3Kit.dp(context, 96)).apply {
        width = M3Kit.dp(context, 300)
        flags = flags or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
    }
    /**
     * Keeps show and hide from adding or removing root twice, and lets setFocusable skip
     * updateViewLayout while root is not attached.
     */
    private var shown = false

    /**
     * Kept as a field so refreshPackets can rewrite the one packet view from the ticker, the tab
     * switch and the clear button.
     */
    private val tvPackets = TextView(context).apply {
        typeface = Typeface.MONOSPACE
        textSize = 11f
        setTextIsSelectable(true)
    }
    /** 抓包页每 [PacketRefreshInterval] 毫秒刷新一次；只在窗口显示期间运行。 */
    private val ticker = M3Kit.Ticker(PacketRefreshInterval, mainHandler) { refreshPackets(); true }

    /**
     * Holds the tab row and all pages, so toggleBody can hide everything except the header in one
     * step.
     */
    private val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Must come after tvPackets, because packetPage adds that view and property initializers run
     * in declaration order; list order fixes the tab indices 0 command, 1 packets, 2 report.
     */
    private val pages = listOf(commandPage(), packetPage(), reportPage())
    private val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.bg_overlay_sim)
        setPadding(M3Kit.dp(context, 10), M3Kit.dp(context, 6), M3Kit.dp(context, 10), M3Kit.dp(context, 8))
    }

    init {
        val title = TextView(context).apply {
            text = "调试控制台"
            setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        // lateinit lets the click lambda refer to the button that is still being created by the
        // same call.
        lateinit var collapse: TextView
        collapse = M3Kit.button(context, "收起", M3Kit.ButtonStyle.TEXT) { toggleBody(collapse) }
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(title)
            addView(collapse)
            addView(M3Kit.button(context, "开发者页", M3Kit.ButtonStyle.TEXT) { callbacks.onOpenDevPage() })
            addView(M3Kit.button(context, "关闭", M3Kit.ButtonStyle.TEXT) { callbacks.onStopService() })
            // 三个文字按钮不留最小宽度，标题才排得下一行
            for (i in 1 until childCount) (getChildAt(i) as TextView).apply { minWidth = 0; minimumWidth = 0 }
        }
        // Only the header is the drag handle, so touches on the pages are never taken as window
        // moves.
        dragOverlay(header, root, lp)
        val tabs = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Each tab passes its list position to selectPage, which must match the order of
            // pages.
            listOf("指令", "抓包", "上报").forEachIndexed { i, name ->
                addView(M3Kit.button(context, name, M3Kit.ButtonStyle.TONAL) { selectPage(i) })
            }
        }
        body.addView(tabs)
        pages.forEach { body.addView(it) }
        root.addView(header)
        root.addView(body)
        // 点窗外时交还焦点，输入框获得焦点前才让窗口可聚焦（否则挡住下层应用的返回键）
        root.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_OUTSIDE) setFocusable(false)
            // The touch is never consumed, so child views still receive their own touches.
            false
        }
        // Starts on the command page; the other pages are set to GONE here.
        selectPage(0)
    }

    fun show() {
        if (shown) return
        // addOverlay throws SecurityException when overlay permission is missing; this happens
        // before shown is set and before the ticker starts, so the window stays in its hidden
        // state.
        addOverlay(context, root, lp)
        shown = true
        // Fills the packet text at once instead of leaving it blank until the first tick.
        refreshPackets()
        ticker.start()
    }

    fun hide() {
        // The ticker is stopped before the shown check, so it is stopped even if show never
        // succeeded.
        ticker.stop()
        if (!shown) return
        // A failing removeView is swallowed and shown is still cleared, so a later show() will try
        // to add root again.
        runCatching { wm.removeView(root) }
        shown = false
    }

    // ───────── 页签 ─────────

    private fun commandPage(): View = page().apply {
        val input = input("指令，如 SCROLL:HI")
        addView(input)
        addView(row(
            M3Kit.button(context, "发送", M3Kit.ButtonStyle.FILLED, SendCustomCommand(input, this@DebugFloatingWindow)),
            M3Kit.button(context, "清空", M3Kit.ButtonStyle.TEXT, ClearInput(input)),
        ))
        addView(row(
            M3Kit.button(context, "INFO", M3Kit.ButtonStyle.OUTLINED, SendInfoCommand),
            M3Kit.button(context, "READ", M3Kit.ButtonStyle.OUTLINED, SendReadCommand),
            M3Kit.button(context, "CLEAR", M3Kit.ButtonStyle.OUTLINED, SendClearCommand),
        ))
        addView(row(
            M3Kit.button(context, "COMPASS", M3Kit.ButtonStyle.OUTLINED, SendCompassCommand),
            M3Kit.button(context, "HELLO", M3Kit.ButtonStyle.OUTLINED, SendScrollHelloCommand),
        ))
        // The text typed here is handed to EmitSimulatedData together with this window.
        val rxInput = input("模拟接收一行，如 A:1|B:0")
        addView(rxInput)
        addView(row(M3Kit.button(context, "模拟接收", M3Kit.ButtonStyle.TONAL, EmitSimulatedData(rxInput, this@DebugFloatingWindow))))
        // 与开发者页一致：强制崩溃只在 debug 包提供
        if (BuildConfig.DEBUG) addView(row(M3Kit.button(context, "强制崩溃", M3Kit.ButtonStyle.TEXT) { callbacks.onForceCrash() }))
    }

    private fun packetPage(): View = page().apply {
        addView(ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, M3Kit.dp(context, 220))
            addView(tvPackets)
        })
        // Clears the capture buffer, then redraws at once so the empty-state text appears without
        // waiting for the ticker.
        addView(row(M3Kit.button(context, "清空抓包", M3Kit.ButtonStyle.TEXT) { DebugBus.clear(); refreshPackets() }))
    }

    private fun reportPage(): View = page().apply {
        val desc = input("描述现象：做了什么、看到了什么")
        addView(desc)
        addView(row(M3Kit.button(context, "生成报告并分享", M3Kit.ButtonStyle.FILLED) {
            // The description is trimmed before the report is built; if save returns null the
            // service only gets a toast, otherwise it receives the saved file's absolute path.
            val report = DebugReport.build(context, desc.text.toString().trim())
            val file = DebugReport.save(context, report)
            if (file == null) callbacks.onToast("报告保存失败") else callbacks.onShare(file.absolutePath)
        }))
    }

    private fun refreshPackets() {
        // The capture switch is checked first, so a disabled capture shows its hint even if old
        // packets remain; otherwise an empty buffer gets its own text, and any other case lists
        // the latest PACKET_ROWS packets one per line through PacketTextFunction.
        tvPackets.text = when {
            !DebugBus.captureEnabled -> "抓包未开启：开发者页打开「抓包」开关后这里显示收发记录"
            DebugBus.size() == 0 -> "暂无收发记录"
            else -> DebugBus.packets(PACKET_ROWS).joinToString("\n", transform = PacketTextFunction)
        }
    }

    private fun selectPage(index: Int) {
        // Pages not selected use GONE so they take no space and the WRAP_CONTENT window shrinks to
        // the visible page.
        pages.forEachIndexed { i, v -> v.visibility = if (i == index) View.VISIBLE else View.GONE }
        // Switching to the packet page redraws at once rather than waiting up to one tick
        // interval.
        if (index == 1) refreshPackets()
    }

    private fun toggleBody(button: TextView) {
        // The current visibility decides the direction, and the button then names the opposite
        // action: after collapsing it offers to expand.
        val collapse = body.visibility == View.VISIBLE
        body.visibility = if (collapse) View.GONE else View.VISIBLE
        button.text = if (collapse) "展开" else "收起"
    }

    /**
     * Called with true when an input is touched and with false on ACTION_OUTSIDE; it sets or
     * clears FLAG_NOT_FOCUSABLE on lp.
     */
    private fun setFocusable(on: Boolean) {
        val was = lp.flags
        lp.flags = if (on) lp.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
            else lp.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        // The live window is updated only when attached and the flags actually changed, so
        // repeated taps on an input do not relayout each time; update errors are ignored.
        if (shown && was != lp.flags) runCatching { wm.updateViewLayout(root, lp) }
    }

    // ───────── 小部件 ─────────

    private fun page() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    private fun row(vararg views: View) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        views.forEach { addView(it) }
    }

    /**
     * Each input makes the window focusable when touched, and the listener returns false so the
     * EditText still handles the touch and can take keyboard input.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun input(hint: String) = EditText(context).apply {
        this.hint = hint
        textSize = 13f
        isSingleLine = true
        setOnTouchListener { _, _ -> setFocusable(true); false }
    }

    private companion object {
        /** 抓包页最多显示的条数（最新的在下）。 */
        const val PACKET_ROWS = 80
    }
}
