/*
 * Keeps a capped text log of flash attempts in the app's cache directory, one time|target|result
 * record per attempt. append rewrites the whole file with only the newest 200 records, all parses
 * it back newest first, and export writes those entries oldest first under a header into a
 * separate file. Every method catches its own exceptions and returns false, an empty list or null
 * instead of throwing.
 */
package com.cyberia.mbos.ui

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records each flash attempt. Written locally, ≤ 200 lines. Supports exporting.
 */
object FlashLog {
    /**
     * One parsed record; all three fields stay exactly as stored text.
     */
    data class Entry(val time: String, val target: String, val result: String)

    /**
     * Cap on kept records: with 200 stored, the next append drops the oldest through takeLast.
     */
    private const val MAX = 200
    private val TIME_FMT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * mkdirs runs on every call so a write never fails for a missing parent; export writes into
     * this same directory.
     */
    private fun file(ctx: Context) = File(ctx.cacheDir, "packaged").apply { mkdirs() }.let { File(it, "flashlog.txt") }

    fun append(ctx: Context, target: String, result: String): Boolean = runCatching {
        val f = file(ctx)
        val lines = (if (f.exists()) f.readText().split(*charArrayOf()) else emptyList())
            .filter { it.isNotBlank() }
        val upd = lines + "${TIME_FMT.format(Date())}|$target|$result"
        f.writeText(upd.takeLast(MAX).joinToString("\n") + "\n")
        // true only when both the read and the rewrite finished without an exception.
        true
    }.getOrDefault(false)

    fun all(ctx: Context): List<Entry> = runCatching {
        val f = file(ctx); if (!f.exists()) emptyList()
        else f.readText().split(*charArrayOf()).filter { it.isNotBlank() }.mapNotNull { line ->
            val p = line.split(*charArrayOf(), limit = 3)
            // A record that does not give exactly three parts is skipped, not allowed to fail the
            // whole read.
            if (p.size == 3) Entry(p[0], p[1], p[2]) else null
        }.reversed()
    }.getOrDefault(emptyList())

    fun clear(ctx: Context) { runCatching { file(ctx).delete() } }

    /** Export to cacheDir/packaged/<stamp>.txt; null if there are no entries or writing fails. */
    fun export(ctx: Context): File? {
        // all returns newest first, so the reversed call below restores chronological order.
        val entries = all(ctx)
        if (entries.isEmpty()) return null
        val stamp = SimpleDateFormat("", Locale.US).format(Date())
        val f = File(File(ctx.cacheDir, "packaged").apply { mkdirs() }, "$stamp.txt")
        return runCatching {
            f.writeText(buildString {
                append("示例 MB · 刷机日志（导出于 ${TIME_FMT.format(Date())}").append('\n')
                append("时间 | 目标 | 结果").append('\n')
                entries.reversed().forEach { append("${it.time} | ${it.target} | ${it.result}").append('\n') }
            }); f
        }.getOrNull()
    }
}
