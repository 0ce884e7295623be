/*
 * Keeps recent log lines in a bounded in-memory deque and appends them to per-day files in a
 * directory chosen by init. Until init succeeds, dir is null, so writes fill only the memory
 * buffer. Each write formats its line outside the lock. Then, under the lock, it trims the deque,
 * appends the line to the current volume (writing a header first if the volume is new) and prunes
 * old files. The read methods list the directory without taking the lock.
 */
package com.cyberia.mbos.util

import android.content.Context
import android.os.Build
import android.util.Log
import com.cyberia.mbos.BuildConfig
import com.cyberia.mbos.ui.FirmwareScript
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 应用内日志系统：优先写到应用专属外部存储目录（/Android/data/.../files/logs/），
 * 不可用时退回应用内部存储。
 *
 * 设计：
 *  - 多写：文件 + 内存环形缓冲（供日志页即时展示）；I/W/E 级别同时输出到 logcat。
 *  - 按天分文件 mbos-log-YYYY-MM-DD.log；单文件 512KB 自动分卷；文件数超 14 或总量超 2MB 滚动删最旧。
 *  - 文件在调用线程上同步写入（持锁）。
 *  - 任何文件异常都被吞掉，不影响应用运行。
 */
object AppLog {

  private const val FILE_PREFIX = "mbos-log-"
  private const val DIR_NAME = "logs"
  private const val PER_FILE_MAX_BYTES = 512L * 1024 // 单文件 512KB
  private const val MAX_TOTAL_BYTES = 2L * 1024 * 1024 // 总量上限 2MB
  private const val MAX_FILES = 14

  /** 内存环形缓冲：最多保留最近 N 行，驱动日志页实时尾部展示。 */
  private const val MEMORY_LINES = 400
  /**
   * Only read or changed while holding lock, so the trimming in write and the snapshot in
   * recentLines never interleave.
   */
  private val memory = ArrayDeque<String>()

  /**
   * SimpleDateFormat keeps mutable state, so each thread gets its own formatter instead of sharing
   * one.
   */
  private val timeFmt = ThreadLocal.withInitial { SimpleDateFormat("HH:mm:ss.SSS", Locale.US) }
  private val dayFmt = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd", Locale.US) }

  private val lock = ReentrantLock()
  @Volatile
  private var dir: File? = null
  @Volatile
  private var initialized = false

  /** 初始化目录并写入首行；已初始化且目录仍存在时忽略。 */
  fun init(ctx: Context) {
    val chosen = resolveDir(ctx) // 解析目录时不持锁
    lock.withLock {
      // If no directory could be resolved, dir is null and this check fails, so every later init
      // call retries resolution. The same retry happens if the directory was deleted.
      if (initialized && dir?.exists() == true) return
      dir = chosen
      initialized = true
    }
    // 使用本地的 chosen，而非 @Volatile 的 dir。
    i("AppLog", "日志系统就绪，目录=${chosen?.absolutePath ?: "(不可用)"}")
  }

  /** 解析日志目录：优先应用专属外部存储，失败时退回内部存储。 */
  private fun resolveDir(ctx: Context): File? {
    // 1) 应用专属外部存储（无需权限，文件管理器可见）
    runCatching {
      // The mkdirs result is ignored, so the path is returned even if creation failed; only a null
      // external dir or an exception falls through to internal storage.
      ctx.getExternalFilesDir(null)?.let { File(it, DIR_NAME).apply { mkdirs() } }
    }.getOrNull()?.let { return it }

    // 2) 兜底：应用内部存储（不可见，但至少能写）
    return runCatching { File(ctx.filesDir, DIR_NAME).apply { mkdirs() } }.getOrNull()
  }

  // ---------- 写入 API ----------

  fun v(tag: String, msg: String) = write("V", tag, msg, null)
  fun d(tag: String, msg: String) = write("D", tag, msg, null)
  fun i(tag: String, msg: String) {
    write("I", tag, msg, null); Log.i(tag, msg)
  }

  fun w(tag: String, msg: String, tr: Throwable? = null) {
    write("W", tag, msg, tr); Log.w(tag, msg, tr)
  }

  fun e(tag: String, msg: String, tr: Throwable? = null) {
    write("E", tag, msg, tr); Log.e(tag, msg, tr)
  }

  /** 记录导航/步骤事件（以 I 级别、标签 Event 写入）。 */
  fun event(name: String, detail: String = "") =
    i("Event", if (detail.isEmpty()) name else "$name | $detail")

  // ---------- 读取 API（供日志页展示）----------

  /** 内存缓冲快照（最近 N 行）。 */
  fun recentLines(n: Int = MEMORY_LINES): List<String> =
    lock.withLock { memory.toList().takeLast(n) }

  /** 当前所有日志文件（按名排序；同日的主文件排在其分卷 -1/-2… 之前，最新的在最后）。 */
  fun files(): List<File> =
    dir?.listFiles()?.filter { it.isFile }?.sortedBy { it.name.replace(".log", "-0.log") } ?: emptyList()

  /** 日志总字节数。 */
  fun totalSize(): Long = files().sumOf { it.length() }

  /** 最新日志文件尾部文本（最多 maxChars 字，用于复制）。 */
  fun latestTail(maxChars: Int = 6000): String {
    // Relies on files() mapping ".log" to "-0.log", so a day's main file sorts before its -1 and
    // -2 volumes and the last entry is the newest volume.
    val f = files().lastOrNull() ?: return ""
    val text = runCatching { f.readText() }.getOrDefault("")
    // Keeps the end of the file, so the first kept line may start mid-line.
    return if (text.length <= maxChars) text else text.takeLast(maxChars)
  }

  fun clear() {
    lock.withLock {
      memory.clear()
      // Deletes every regular file in the directory, not only ones with the prefix; holding the
      // lock stops a write from recreating a file mid-clear.
      dir?.listFiles()?.forEach { runCatching { it.delete() } }
    }
  }

  // ---------- 内部实现 ----------

  private fun write(level: String, tag: String, msg: String, tr: Throwable?) {
    // Stack-trace formatting can be long, so it runs before taking the lock.
    val line = buildLine(level, tag, msg, tr)
    lock.withLock {
      memory.addLast(line)
      while (memory.size > MEMORY_LINES) memory.removeFirst()
      // 在调用线程上同步写文件。
      appendToFile(line)
    }
  }

  private fun buildLine(level: String, tag: String, msg: String, tr: Throwable?): String = buildString {
    append(timeFmt.get().format(Date())).append(' ').append(level).append('/').append(tag).append(": ").append(msg)
    var cur: Throwable? = tr
    while (cur != null) {
      append("\n  ↳ ").append(cur.javaClass.name)
      if (!cur.message.isNullOrBlank()) append(": ").append(cur.message)
      // Each throwable in the cause chain contributes at most 10 frames.
      for (frame in cur.stackTrace.take(10)) {
        append("\n      at ").append(frame.toString())
      }
      cur = cur.cause
      if (cur != null) append("\n  Caused by:")
    }
  }

  private fun appendToFile(line: String) {
    // Before init, or when no directory was found, the line stays in memory only.
    val d = dir ?: return
    // Any I/O failure here, including during rotation, is dropped silently.
    runCatching {
      val f = currentFile(d)
      // Every new volume, not only the first of the day, starts with the header.
      if (!f.exists()) f.writeText(header())
      f.appendText(line + "\n")
      rotateIfNeeded(d)
    }
  }

  /** 当前写入的日志文件：同日内满 PER_FILE_MAX_BYTES 则分卷为 -1/-2…。 */
  private fun currentFile(d: File): File {
    val base = FILE_PREFIX + dayFmt.get().format(Date())
    var idx = 0
    var f = File(d, "$base.log")
    // Example: if base.log is at 512KB and base-1.log holds 100KB, idx stops at 1. The limit is
    // checked before appending, so a volume can grow slightly past 512KB.
    while (f.exists() && f.length() >= PER_FILE_MAX_BYTES) {
      idx++
      f = File(d, "$base-$idx.log")
    }
    return f
  }

  /** 总量/文件数超限时，删最旧的文件。 */
  private fun rotateIfNeeded(d: File) {
    // Oldest means least recently modified, not first by name.
    val all = d.listFiles()?.toList()?.filter { it.isFile }?.sortedBy { it.lastModified() } ?: return
    if (all.size <= MAX_FILES && all.sumOf { it.length() } <= MAX_TOTAL_BYTES) return
    var total = all.sumOf { it.length() }
    var count = all.size
    for (f in all) {
      // Example: 15 files totalling 1.5MB causes only the oldest file to be deleted, because count
      // then drops to 14.
      if (count <= MAX_FILES && total <= MAX_TOTAL_BYTES) break
      // The counters drop before the delete is attempted, so the loop ends once the remaining
      // files fit the limits.
      total -= f.length()
      count--
      runCatching { f.delete() }
    }
  }

  private fun header(): String = buildString {
    append("==== 灵逸 MB 运行日志 · ").append(dayFmt.get().format(Date())).append(" ====\n")
    append("设备：").append(Build.BRAND).append(' ').append(Build.MODEL)
      .append(" · Android ").append(Build.VERSION.RELEASE)
      .append(" (API ").append(Build.VERSION.SDK_INT).append(") · ")
      .append(Build.SUPPORTED_ABIS.firstOrNull() ?: "?").append('\n')
    append("应用：灵逸 MB ").append(BuildConfig.VERSION_NAME)
      .append(" (code ").append(BuildConfig.VERSION_CODE).append(") · 固件 MB-OS v")
      .append(FirmwareScript.VERSION).append('\n')
    append("================================\n")
  }
}
