/*
 * Installs a process-wide uncaught-exception handler that writes one timestamped text report per
 * crash into a crashes directory, preferring the app's external files dir and falling back to
 * internal storage. init must run first: it fills the shared dir field that writeCrash, prune and
 * the listing helpers read, and without it nothing is written and files() is empty. Each report
 * holds version and device info, the full cause chain and recent AppLog lines, and after each
 * write only the newest 20 files by modification time survive. The pending helpers compare file
 * modification times with a seen timestamp kept in Prefs.
 */
package com.cyberia.mbos.util

import android.content.Context
import android.os.Build
import com.cyberia.mbos.BuildConfig
import com.cyberia.mbos.ui.FirmwareScript
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 灵逸 MB 极简崩溃日志。
 *
 * - 全局未捕获异常 → 写 app 专属目录的 crashes/crash-YYYY-MM-DD_HH-MM-SS.log
 * - 每个文件 = 一次崩溃：异常类型 / message / Caused by 链完整栈 + 当前约 80 行滚动日志 + 版本/设备/系统信息。
 *   崩溃日志不会覆盖：能本地查看历史、导出。
 * - 启动时自动把旧版单文件 crash-last.log 迁移到 crashes/（迁移后删除原文件）。
 * - 最多保留 [MAX_CRASH_FILES] 个，超出删最旧。
 */
object CrashLog {
    private const val DIR_NAME = "crashes"
    private const val FILE_PREFIX = "crash-"
    private const val LEGACY_FILE = "crash-last.log"
    private const val MAX_CRASH_FILES = 20

    /**
     * Guards against wrapping the handler around itself when init is called more than once.
     */
    @Volatile private var installed = false
    @Volatile private var dir: File? = null

    /**
     * SimpleDateFormat is not thread-safe, and the crash handler can run on any thread, so each
     * thread gets its own instance.
     */
    private val stampFmt: ThreadLocal<SimpleDateFormat> =
        ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US) }
    private val humanFmt: ThreadLocal<SimpleDateFormat> =
        ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) }

    fun init(ctx: Context) {
        resolveDir(ctx)
        if (!installed) {
            installed = true
            val prev = Thread.getDefaultUncaughtExceptionHandler()
            // Writes first and swallows any failure, then hands off to the previous handler so its
            // normal handling of the crash still runs.
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                runCatching { writeCrash(t, e) }
                prev?.uncaughtException(t, e)
            }
        }
        migrateLegacy(ctx)
    }

    private fun resolveDir(ctx: Context): File? {
        // Reuses the cached dir only while it still exists. When external storage returns null or
        // throws, it falls back to filesDir. If both fail, dir becomes null.
        val d = dir?.takeIf { it.exists() } ?: runCatching {
            ctx.getExternalFilesDir(null)?.let { File(it, DIR_NAME).also { d -> d.mkdirs() } }
        }.getOrNull() ?: runCatching {
            File(ctx.filesDir, DIR_NAME).also { it.mkdirs() }
        }.getOrNull()
        dir = d
        return d
    }

    /** 把旧版 crash-last.log 迁到新目录，并删除原文件。 */
    private fun migrateLegacy(ctx: Context) {
        val legacy = File(ctx.filesDir, LEGACY_FILE)
        if (!legacy.exists()) return
        runCatching {
            val d = resolveDir(ctx)
            // The migrated file is named from the old file's modification time, not the current
            // time.
            val name = FILE_PREFIX + "legacy-" + stampFmt.get()!!.format(Date(legacy.lastModified())) + ".log"
            val dest = File(d, name)
            // copyTo throws inside runCatching on failure, so the legacy file is deleted only
            // after a successful copy.
            legacy.copyTo(dest, overwrite = true)
            legacy.delete()
            AppLog.i("CrashLog", "已迁移旧版崩溃日志 → ${dest.name}")
        }
    }

    fun writeCrash(t: Thread, e: Throwable) {
        // Before init has resolved a directory, the crash is not recorded.
        val d = dir ?: return
        runCatching {
            var name = FILE_PREFIX + stampFmt.get()!!.format(Date()) + ".log"
            var out = File(d, name)
            var dup = 0
            // Resolves same-second collisions by adding -1, -2 and so on. Each retry re-reads the
            // clock, so the suffix can attach to a later second.
            while (out.exists()) {
                dup++
                name = FILE_PREFIX + stampFmt.get()!!.format(Date()) + "-$dup.log"
                out = File(d, name)
            }
            out.writeText(buildCrashText(t, e))
            AppLog.e("CrashLog", "未捕获异常已落盘：${out.name}", e)
            // Pruning runs after the new file exists, so the file just written is counted.
            prune(d)
        }
    }

    /** 非致命异常 helper。
     *
     * 通过 AppLog.e 记录，加 [非致命] 前缀便于区分。
     * 同时把 stacktrace 完整透传（不做裁剪），便于事后定位。
     * 不重抛。
     */
    fun nonFatal(tag: String, where: String, tr: Throwable) {
        AppLog.e(tag, "[非致命] $where：${tr.javaClass.simpleName}: ${tr.message}", tr)
    }

    private fun buildCrashText(t: Thread, e: Throwable): String = buildString {
        append("==== 灵逸 MB 未捕获异常（进程崩溃）====\n")
        append("时间：").append(humanFmt.get()!!.format(Date())).append('\n')
        append("线程：").append(t.name).append('\n')
        append("版本：灵逸 MB ").append(BuildConfig.VERSION_NAME)
            .append(" (code ").append(BuildConfig.VERSION_CODE).append(")\n")
        append("固件：MB-OS v").append(FirmwareScript.VERSION).append('\n')
        append("设备：").append(Build.BRAND).append(' ').append(Build.MODEL)
            .append(" · Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
        append("\n---- 异常链 ----\n")
        // 完整 Caused by 链（不是只打印一层）
        var cur: Throwable? = e
        while (cur != null) {
            append(cur.javaClass.name)
            if (!cur.message.isNullOrBlank()) append(": ").append(cur.message)
            append('\n')
            for (f in cur.stackTrace) append("    at ").append(f.toString()).append('\n')
            cur = cur.cause
            if (cur != null) append("  Caused by:\n")
        }
        append("\n---- 崩溃前日志尾部 ----\n")
        // 最近 80 行滚动日志
        val tail = AppLog.recentLines(80).joinToString("\n")
        append(if (tail.isEmpty()) "(无)" else tail)
        append('\n')
    }

    /** 保留最新 MAX_CRASH_FILES 个，删最旧的。 */
    private fun prune(d: File) {
        val files = d.listFiles() ?: return
        // Counts every regular file in the directory, migrated ones included. With 23 files, the 3
        // oldest by modification time are deleted.
        val sorted = files.filter { it.isFile }.sortedBy { it.lastModified() }
        if (sorted.size <= MAX_CRASH_FILES) return
        sorted.take(sorted.size - MAX_CRASH_FILES).forEach { runCatching { it.delete() } }
    }

    /**
     * 全部崩溃文件（按文件名里的时间戳排序，旧→新）：迁移来的 legacy- 文件按其时间戳排入，
     * 同一秒的 -1/-2… 排在无后缀的那个之后。
     */
    fun files(): List<File> = dir?.listFiles()?.filter { it.isFile }
        ?.sortedBy { it.name.removePrefix(FILE_PREFIX).removePrefix("legacy-").replace(".log", "-0.log") } ?: emptyList()

    /** 上次标记已看过之后的新崩溃。 */
    fun pendingCrashes(ctx: Context): List<File> {
        val seen = Prefs.getCrashSeenTs(ctx)
        // Uses modification time, not the name stamp, so a migrated file that keeps its old time
        // may not count as pending.
        return files().filter { it.lastModified() > seen }
    }

    /** 读最近一次崩溃文本（新文件）。 */
    fun readLastCrash(ctx: Context): String? = files().lastOrNull()?.let { runCatching { it.readText() }.getOrNull() }

    /** 标记「所有现有崩溃已被用户看过」。 */
    fun markSeen(ctx: Context) = Prefs.setCrashSeenTs(ctx, System.currentTimeMillis())

    /** 崩溃文件总数。 */
    fun count(): Int = files().size

    /** 最近一次崩溃时间（格式化） */
    fun lastCrashTime(): String? = files().lastOrNull()?.let {
        // The time shown comes from modification time, not from the file name.
        humanFmt.get()!!.format(Date(it.lastModified()))
    }

    /** 删除所有崩溃日志。 */
    fun clear() {
        // Deletes every entry in the directory, not only files with the crash- prefix.
        dir?.listFiles()?.forEach { runCatching { it.delete() } }
    }
}
