/*
 * Keeps a bounded, in-memory trail of timestamped user actions that several threads can share.
 * captureTouch turns each finger-up event into an entry: it hit-tests the activity's window,
 * describes the deepest visible view found, and falls back to raw screen coordinates. record
 * appends and trims under one lock, and recent and clear read or empty the same buffer under that
 * lock.
 */
package com.cyberia.mbos.util

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object ActionTrail {
    private const val MAX_ENTRIES = 120

    private val lock = ReentrantLock()
    private val ring: ArrayDeque<String> = ArrayDeque()

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own formatter.
     */
    private val fmt = ThreadLocal.withInitial { SimpleDateFormat("HH:mm:ss.SSS", Locale.US) }

    fun record(action: String, target: String = "") {
        // Example: action "tap" with target "ok" yields "HH:mm:ss.SSS tap | ok"; an empty target
        // drops the " | " part entirely.
        val line = "${fmt.get()!!.format(Date())} $action${if (target.isEmpty()) "" else " | $target"}"
        lock.withLock {
            ring.addLast(line)
            // Evicts the oldest lines so that at most MAX_ENTRIES remain.
            while (ring.size > MAX_ENTRIES) ring.removeFirst()
        }
    }

    fun captureTouch(activity: Activity, event: MotionEvent) {
        if (event.action != MotionEvent.ACTION_UP) return
        val x = event.rawX
        val y = event.rawY
        // Any exception during hit-testing becomes null, which is logged as a blank-area tap with
        // coordinates, e.g. "(340,812)".
        val desc = runCatching { describeAt(activity.window.decorView, x, y) }.getOrNull()
        record(if (desc == null) "点击空白区域" else "点击控件", desc ?: "(%.0f,%.0f)".format(x, y))
    }

    private fun describeAt(root: View, x: Float, y: Float): String? {
        val hit = findViewAt(root, x, y) ?: return null
        return describe(hit)
    }

    private fun findViewAt(view: View, x: Float, y: Float): View? {
        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        val left = loc[0].toFloat()
        val top = loc[1].toFloat()
        val right = left + view.width
        val bottom = top + view.height
        // Bounds include both edges, and zero-sized views never match.
        if (view.width == 0 || view.height == 0 || x < left || x > right || y < top || y > bottom) return null
        if (view is ViewGroup) {
            // Children are tried last-to-first because later children draw on top; the first hit
            // wins, otherwise the group itself is returned.
            for (i in view.childCount - 1 downTo 0) {
                val child = view.getChildAt(i)
                if (child.visibility != View.VISIBLE) continue
                val hit = findViewAt(child, x, y)
                if (hit != null) return hit
            }
        }
        return view
    }

    fun describe(view: View): String {
        val idName = runCatching {
            if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else null
        }.getOrNull()
        val text = (view as? TextView)?.text?.toString()?.take(40)
        val cls = view.javaClass.simpleName
        val parts = mutableListOf<String>()
        if (!idName.isNullOrBlank()) parts.add("#$idName")
        parts.add(cls)
        if (!text.isNullOrBlank()) parts.add("「$text」")
        // Example: "#submit Button 「OK」"; the id and text parts are omitted when blank, and text
        // is cut to 40 characters.
        return parts.joinToString(" ")
    }

    /**
     * Copies under the lock so callers get a stable snapshot; an n larger than the size returns
     * everything.
     */
    fun recent(n: Int = MAX_ENTRIES): List<String> = lock.withLock { ring.toList().takeLast(n) }

    fun clear() {
        lock.withLock { ring.clear() }
    }
}
