/*
 * Dumps the top activity's view hierarchy as indented plain text. capture resolves the activity
 * and its decor view, or returns an explanatory placeholder string. It then runs walk, a
 * depth-first pre-order recursion that writes one line per view: class name, resource id,
 * clickable/disabled/invisible flags and up to 40 characters of TextView text. One counter array
 * is shared through the recursion to stop at MAX_NODES.
 */
package com.cyberia.mbos.util

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * 采集当前界面控件树的轻量工具。
 *
 * 通过 [ActivityTopHolder] 拿到当前最顶层的 Activity，深度优先遍历其
 * decor view 树，把每个节点的类名 + 可识别 id/文字写成一段纯文本。
 */
object ViewTreeCapture {

    /** 当前应用内的最顶层 Activity；取不到时返回 null。 */
    fun topActivity(): Activity? = ActivityTopHolder.top

    /**
     * 把当前最顶层 Activity 的视图树文本化。
     * 最多抓 [MAX_NODES] 个节点。
     */
    fun capture(): String {
        // Callers always get a string; missing context is reported as text, not null.
        val activity = topActivity() ?: return "(当前无可见 Activity，可能在悬浮窗/服务上下文)"
        val root = activity.window?.decorView ?: return "(无法获取 ${activity.javaClass.simpleName} 的视图树)"
        val sb = StringBuilder()
        sb.append("页面：").append(activity.javaClass.simpleName).append('\n')
        // A one-element array acts as a counter that every recursive call updates by reference.
        val count = IntArray(1)
        walk(root, 0, sb, count)
        // Appends the truncation note once the counter reaches 220; a tree of exactly 220 views
        // also gets it.
        if (count[0] >= MAX_NODES) sb.append("…（节点超上限，已截断）\n")
        return sb.toString()
    }

    private fun walk(view: View, depth: Int, sb: StringBuilder, count: IntArray) {
        // Once the cap is hit, all remaining siblings and subtrees return immediately, so the last
        // views in pre-order are dropped.
        if (count[0] >= MAX_NODES) return
        count[0]++
        val indent = "  ".repeat(depth.coerceAtMost(24))
        // Ids with no resource entry, such as generated ids, throw on lookup; runCatching turns
        // that into no id shown.
        val idName = runCatching {
            if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else null
        }.getOrNull()
        // Covers TextView subclasses like Button and EditText; newlines become spaces so each view
        // stays on one line.
        val text = (view as? TextView)?.text?.toString()?.replace('\n', ' ')?.take(40)
        sb.append(indent).append(view.javaClass.simpleName)
        if (!idName.isNullOrBlank()) sb.append(" #").append(idName)
        if (view.isClickable) sb.append(" [可点击]")
        if (!view.isEnabled) sb.append(" [禁用]")
        if (view.visibility != View.VISIBLE) sb.append(" [不可见]")
        if (!text.isNullOrBlank()) sb.append(" 「").append(text).append('」')
        sb.append('\n')
        if (view is ViewGroup) {
            // Children get depth + 1; indentation stops growing past 24 levels (48 spaces) even
            // though recursion continues.
            for (i in 0 until view.childCount) walk(view.getChildAt(i), depth + 1, sb, count)
        }
    }

    /**
     * Upper bound on views written per capture, counted across the whole tree.
     */
    private const val MAX_NODES = 220
}
