/*
 * Gathers the app and crash log files into one shareable file under the cache directory, and
 * builds the text that goes with it. pack first writes a zip holding a device summary and then
 * each log. If that throws or leaves no data, it writes one plain-text file with the same content
 * instead. deviceInfo feeds both package forms and emailBody, and all log state is read from
 * AppLog and CrashLog at call time.
 */
package com.cyberia.mbos.util

import android.content.Context
import android.os.Build
import com.cyberia.mbos.BuildConfig
import com.cyberia.mbos.ui.FirmwareScript
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 把当前所有日志（普通日志 + 崩溃日志）打包成可分享的文件。
 *
 * 优先封装为 zip（携带单个 device-info.txt + 多份日志）；
 * 如果 zip 打包失败，降级为单个纯文本（拼接所有日志）。
 */
object LogPackager {

    private val stampFmt = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)

    /** 打包结果 */
    data class Result(val file: File, val format: String /* "zip" | "txt" */)

    /**
     * 同步打包。无日志或打包失败时返回 null。
     */
    fun pack(ctx: Context): Result? {
        val files = AppLog.files() + CrashLog.files()
        // An empty combined list returns null before anything is written, which callers show as
        // nothing to send.
        if (files.isEmpty()) return null

        val cache = File(ctx.cacheDir, "packaged").apply { mkdirs() }
        val stamp = stampFmt.format(Date())

        // 先尝试 zip
        val zipFile = File(cache, "mbos-logs-$stamp.zip")
        // A thrown error is logged and the partial zip deleted, so the text package takes over.
        runCatching { buildZip(zipFile, files, ctx) }.onFailure {
            AppLog.e("LogPackager", "zip 打包失败，回退纯文本", it)
            zipFile.delete()
        }
        // Success is judged by the file itself: after a failure it has been deleted, and a
        // finished zip is never empty because it always holds the device-info entry.
        if (zipFile.exists() && zipFile.length() > 0) {
            return Result(zipFile, "zip")
        }

        // 降级：把所有日志拼成单个 txt
        val txtFile = File(cache, "mbos-logs-$stamp.txt")
        runCatching {
            txtFile.writeText(buildString {
                append(deviceInfo(ctx)).append('\n')
                files.forEach { f ->
                    append("\n\n===== ${f.parentFile?.name}/${f.name} =====\n")
                    // An unreadable log is replaced by an error line, so one bad file does not
                    // abort the whole text package.
                    append(runCatching { f.readText() }.getOrElse { "(读取失败：${it.message})" })
                }
            })
        }.onFailure { AppLog.e("LogPackager", "纯文本打包失败", it) }
        // Null here means the text write failed too.
        return if (txtFile.exists() && txtFile.length() > 0) Result(txtFile, "txt") else null
    }

    private fun buildZip(zip: File, files: List<File>, ctx: Context) {
        // use closes the stream and so writes the zip's central directory; pack checks the length
        // only after this returns.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zip), 8192)).use { zo ->
            zo.setLevel(6)
            // 1) device-info.txt（放到压缩包内最靠前位置）
            zo.putNextEntry(ZipEntry("device-info.txt"))
            zo.write(deviceInfo(ctx).toByteArray(Charsets.UTF_8))
            zo.closeEntry()
            // 2) 各日志文件（以「父目录名/文件名」命名）
            files.forEach { f ->
                zo.putNextEntry(ZipEntry("${f.parentFile?.name}/${f.name}"))
                BufferedInputStream(FileInputStream(f), 8192).use { it.copyTo(zo) }
                zo.closeEntry()
            }
        }
    }

    /**
     * 设备信息。
     *
     * @return 多行字符串，尾部带换行
     */
    fun deviceInfo(ctx: Context): String = buildString {
        append("==== 灵逸 MB 日志包设备信息 ====\n")
        append("生成时间：").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())).append('\n')
        append("应用：灵逸 MB ").append(BuildConfig.VERSION_NAME).append(" (code ").append(BuildConfig.VERSION_CODE).append(")\n")
        append("包名：").append(ctx.packageName).append('\n')
        append("固件：MB-OS v").append(FirmwareScript.VERSION).append('\n')
        append("设备：").append(Build.BRAND).append(' ').append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
        append("系统：Android ").append(Build.VERSION.RELEASE)
            .append(" (API ").append(Build.VERSION.SDK_INT).append(") · ABI ")
            .append(Build.SUPPORTED_ABIS.firstOrNull() ?: "?")
            .append('\n')
        append("语言：").append(Locale.getDefault().toLanguageTag()).append('\n')
        // Integer division, so 1,536 bytes shows as 1 KB and anything under 1,024 bytes as 0.
        append("日志文件：").append(AppLog.files().size).append(" 个 / 约 ").append(AppLog.totalSize() / 1024).append(" KB\n")
        append("崩溃文件：").append(CrashLog.count()).append(" 个")
        // The last crash time is added only when CrashLog reports one.
        CrashLog.lastCrashTime()?.let { append("，最近崩溃：").append(it) }
        append('\n')
    }

    /**
     * 邮件正文 —— 设备信息、崩溃概况与最近 30 行日志。
     */
    fun emailBody(ctx: Context): String = buildString {
        append(deviceInfo(ctx))
        append("\n---- 崩溃概况 ----\n")
        if (CrashLog.count() == 0) {
            append("无崩溃记录\n")
        } else {
            CrashLog.files().forEach { f -> append("• ").append(f.name).append("（").append(f.length() / 1024).append(" KB）\n") }
        }
        append("\n---- 日志尾部（最近 30 行）----\n")
        val tail = AppLog.recentLines(30).joinToString("\n")
        // An empty tail gets a placeholder pointing to the attachment.
        append(if (tail.isEmpty()) "(内存缓冲为空，详见附件)" else tail)
        append('\n')
    }
}
