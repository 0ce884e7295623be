/*
 * Stores named 5×5 LED animations as one JSON array string under a single key in the "mbos_prefs"
 * shared preferences. save and delete each read the whole list through loadAll, change it in
 * memory and pass it to persist, which replaces the stored string. load is a lookup over loadAll.
 * Each frame keeps its rows as strings of '0' and '1' characters and converts to and from boolean
 * matrices.
 */
package com.cyberia.mbos.ui

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// 动画帧助手：持久化"我的 LED 动画"（多帧像素动画），支持保存/读取/删除。
object AnimationStore {
    private const val KEY_ANIMATIONS = "led_animations"

    data class Frame(val rows: List<String>, val durMs: Int) {
        /**
         * Short or missing rows, and any character other than '1', read as off, so rows ["1"]
         * light only (0,0).
         */
        fun toMatrix(): Array<BooleanArray> = Array(5) { y ->
            BooleanArray(5) { x -> rows.getOrNull(y)?.getOrNull(x) == '1' }
        }
        companion object {
            /**
             * The matrix must be at least 5×5, or indexing throws.
             */
            fun of(matrix: Array<BooleanArray>, durMs: Int) = Frame((0 until 5).map { y ->
                (0 until 5).joinToString("") { x -> if (matrix[y][x]) "1" else "0" }
            }, durMs)
        }
    }

    data class NamedAnimation(val name: String, val frames: List<Frame>)

    fun save(ctx: Context, name: String, frames: List<Frame>) {
        val n = name.trim()
        if (n.isEmpty() || frames.isEmpty()) return
        val arr = JSONArray()
        frames.forEach {
            arr.put(JSONObject().apply {
                put("rows", JSONArray(it.rows))
                put("dur", it.durMs.coerceIn(50, 60000))
            })
        }
        /**
         * The new animation goes first and any stored one with the same trimmed name is dropped,
         * so saving "Blink" twice leaves one entry.
         */
        val all = listOf(NamedAnimation(n, frames)) + loadAll(ctx).filter { it.name != n }
        persist(ctx, all)
    }

    fun loadAll(ctx: Context): List<NamedAnimation> {
        val raw = ctx.getSharedPreferences("mbos_prefs", Context.MODE_PRIVATE)
            .getString(KEY_ANIMATIONS, null) ?: return emptyList()
        // Any parse failure discards the whole list, not just the bad entry.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // An entry without "frames" loads as an animation with no frames.
                val fa = o.optJSONArray("frames") ?: JSONArray()
                NamedAnimation(
                    o.optString("name"),
                    (0 until fa.length()).map { j ->
                        val f = fa.getJSONObject(j)
                        val ra = f.optJSONArray("rows") ?: JSONArray()
                        // A missing duration defaults to 300 ms, and every value is clamped to
                        // 50..60000, so 20 becomes 50.
                        Frame((0 until ra.length()).map { k -> ra.getString(k) }, f.optInt("dur", 300).coerceIn(50, 60000))
                    }
                )
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Returns the first entry whose stored name equals the argument exactly.
     */
    fun load(ctx: Context, name: String): NamedAnimation? = loadAll(ctx).firstOrNull { it.name == name }

    fun delete(ctx: Context, name: String) {
        persist(ctx, loadAll(ctx).filter { it.name != name })
    }

    /**
     * Overwrites the entire key, and apply() commits the write asynchronously.
     */
    private fun persist(ctx: Context, all: List<NamedAnimation>) {
        val arr = JSONArray()
        all.forEach { a ->
            val fa = JSONArray()
            a.frames.forEach { f -> fa.put(JSONObject().apply { put("rows", JSONArray(f.rows)); put("dur", f.durMs) }) }
            arr.put(JSONObject().apply { put("name", a.name); put("frames", fa) })
        }
        ctx.getSharedPreferences("mbos_prefs", Context.MODE_PRIVATE)
            .edit().putString(KEY_ANIMATIONS, arr.toString()).apply()
    }
}
