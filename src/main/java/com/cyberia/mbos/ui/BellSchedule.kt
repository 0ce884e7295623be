/*
 * Holds a bell timetable as Lesson values, which can be ordered by time of day, filtered for those
 * due at a given hour and minute, and converted to and from a JSON array string. toJson writes the
 * same five fields that fromJson reads. A list therefore survives a round trip except where
 * fromJson clamps values or fills in defaults.
 */
package com.cyberia.mbos.ui

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

// 上课铃时间表引擎（纯逻辑，无 Android 依赖）：时间表序列化 + 到点匹配。
object BellSchedule {

    /**
     * minutesOfDay turns 08:30 into 8 × 60 + 30 = 510. sortedBy is stable, so lessons at the same
     * minute keep their input order, and dueAt returns every enabled lesson at that minute.
     */
    data class Lesson(
        val id: Long,
        val name: String,
        val hour: Int,      // 0..23
        val minute: Int,    // 0..59
        val enabled: Boolean
    ) {
        // 仅 HH:mm（Locale.US 避免非阿拉伯数字）
        val timeText: String get() = String.format(Locale.US, "%02d:%02d", hour, minute)
        // 一天中的第几分钟（用于排序）
        val minutesOfDay: Int get() = hour * 60 + minute
    }

    // 按一天中的时间升序返回（排序为新列表，不改原列表）
    fun sorted(lessons: List<Lesson>): List<Lesson> = lessons.sortedBy { it.minutesOfDay }

    // 已启用且 时:分 精确命中
    fun dueAt(lessons: List<Lesson>, hour: Int, minute: Int): List<Lesson> =
        lessons.filter { it.enabled && it.hour == hour && it.minute == minute }

    // List<Lesson> -> JSON 字符串
    @Throws(JSONException::class)
    fun toJson(lessons: List<Lesson>): String {
        val arr = JSONArray()
        lessons.forEach { l ->
            arr.put(JSONObject().apply {
                put("id", l.id)
                put("name", l.name)
                put("hour", l.hour)
                put("minute", l.minute)
                put("enabled", l.enabled)
            })
        }
        return arr.toString()
    }

    // JSON 字符串 -> List<Lesson>；空/坏数据安全返回空列表，字段越界则 clamp
    fun fromJson(raw: String?): List<Lesson> {
        // Null, empty or whitespace-only input returns an empty list before any parsing.
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            // One element that is not an object makes the whole result empty.
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing id reads as 0 and a missing enabled as true. Out-of-range times are
                // clamped, so hour 25 becomes 23 and minute -5 becomes 0.
                Lesson(
                    id = o.optLong("id"),
                    name = o.optString("name").ifBlank { "课程" },
                    hour = o.optInt("hour").coerceIn(0, 23),
                    minute = o.optInt("minute").coerceIn(0, 59),
                    enabled = o.optBoolean("enabled", true)
                )
            }
        }.getOrElse { emptyList() }
    }
}
