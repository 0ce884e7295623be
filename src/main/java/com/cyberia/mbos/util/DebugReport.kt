/*
 * Builds a plain-text problem report from titled sections and can save it as a file. build gathers
 * seven section bodies: the user's text, device and app details, connection state, the action
 * trail, the UI tree and the log tail. render then frames those sections between a header line and
 * a footer line. save writes a finished report to a time-stamped file and returns null if any step
 * throws. packetText formats captured packets, but build does not include it.
 */
package com.cyberia.mbos.util

import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Assembles the "问题上报" report: user description + device info + app info +
 * connection status + recent actions + UI tree + recent log.
 */
object DebugReport {

    private const val LOG_EXPORT_CHARS = 4000
    private const val PACKET_EXPORT = 60

    data class Section(val title: String, val body: String)

    /** Build the full report text. */
    fun build(ctx: Context, userDesc: String): String {
        /**
         * List order is the order of sections in the report; a blank description becomes a
         * placeholder.
         */
        val sections = listOf(
            Section("用户描述", userDesc.ifBlank { "(未填写)" }),
            Section("设备信息", deviceInfo()),
            Section("应用信息", appInfo(ctx)),
            Section("连接状态", DebugBus.connectionSnapshot()),
            Section("最近操作轨迹", trailText()),
            Section("界面元素树", ViewTreeCapture.capture()),
            Section("相关日志", logText()),
        )
        return render(sections)
    }

    fun deviceInfo(): String = buildString {
        appendLine("品牌/型号：${Build.BRAND} ${Build.MODEL}")
        appendLine("系统：Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        // The first entry is the preferred ABI; "?" is used if the array is empty.
        appendLine("ABI：${Build.SUPPORTED_ABIS.firstOrNull() ?: "?"}")
    }

    fun appInfo(ctx: Context): String = buildString {
        // Version and firmware lines are fixed text, not read from the installed package.
        appendLine("版本：灵逸 MB 4.2.7-dev (code 53)")
        appendLine("通道：${UpdateChecker.channelLabel(Prefs.getChannel(ctx))}")
        appendLine("内置固件：MB-OS v4.0.0")
        appendLine("连接方式偏好：${Prefs.getConnType(ctx)}")
        appendLine("生成时间：${nowText()}")
    }

    fun trailText(n: Int = 40): String {
        val lines = ActionTrail.recent(n)
        return if (lines.isEmpty()) "(无操作记录)" else lines.joinToString("\n")
    }

    fun logText(maxChars: Int = LOG_EXPORT_CHARS): String {
        val tail = AppLog.latestTail(maxChars)
        // isBlank means a tail of only whitespace also gets the placeholder.
        return if (tail.isBlank()) "(无日志文件内容)" else tail
    }

    fun packetText(n: Int = PACKET_EXPORT): String {
        val pkts = DebugBus.packets(n)
        // Empty when capture is off, since disabling it clears the queue, or when nothing was
        // recorded; otherwise the newest n are kept, e.g. 60 of 400.
        return if (pkts.isEmpty()) "(未开启抓包或无数据)"
        else pkts.joinToString("\n") { it.render() }
    }

    // ---- persistence -----------------------------------------------------

    /** Save [report] to the app's external files dir and return the [File], or null on failure. */
    fun save(ctx: Context, report: String): File? = runCatching {
        val dir = File(ctx.getExternalFilesDir(null), "reports")
        dir.mkdirs()
        val file = File(dir, "bug-report-${fileStamp()}.txt")
        // Any exception from creating or writing the file is caught by runCatching, which makes
        // save return null.
        file.writeText(report)
        file
    }.getOrNull()

    private fun render(sections: List<Section>): String = buildString {
        appendLine("==== 灵逸 MB 问题上报 ====")
        sections.forEach { s ->
            appendLine()
            appendLine("---- ${s.title} ----")
            // Trimming drops each body's trailing newline, so every section ends with exactly one
            // line break before the blank separator.
            appendLine(s.body.trimEnd())
        }
        appendLine()
        appendLine("==== 报告结束 ====")
    }

    private fun nowText(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    /**
     * The stamp has one-second resolution and uses the device's local time.
     */
    private fun fileStamp(): String =
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
}
