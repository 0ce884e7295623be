/*
 * Converts step lists to a JSON array string and back. fromJson never throws: null, blank or
 * unparsable input gives an empty list.
 */
package com.cyberia.mbos.ui

import org.json.JSONArray
import org.json.JSONObject

/**
 * 命令序列的存储层。
 *
 * 数据格式：JSON 数组，每项 `{"cmd":"SCROLL:...","delay":500}`。
 * 整套序列 → 单个 JSON 字符串。
 */
object CommandSeqStore {

    data class Step(val command: String, val delayMs: Int)

    fun toJson(steps: List<Step>): String =
        JSONArray().apply {
            steps.forEach {
                put(JSONObject().apply {
                    put("cmd", it.command)
                    put("delay", it.delayMs)
                })
            }
        }.toString()

    fun fromJson(raw: String?): List<Step> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A blank cmd falls back to "SCROLL:hi". The delay defaults to 500 and is clamped,
                // so -5 becomes 0 and 90000 becomes 60000.
                Step(
                    command = o.optString("cmd").ifBlank { "SCROLL:hi" },
                    delayMs = o.optInt("delay", 500).coerceIn(0, 60_000),
                )
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }
}
