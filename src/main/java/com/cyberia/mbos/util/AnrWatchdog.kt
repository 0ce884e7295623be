/*
 * Detects main-thread stalls by comparing the current time with a heartbeat timestamp that beat()
 * refreshes. start launches a daemon thread that wakes each second and grades the gap with
 * classify, logging a warning or a full dump. stop clears the running flag and interrupts the
 * sleep so the loop exits. The gap only grows while beat() goes uncalled.
 */
package com.cyberia.mbos.util

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * 主线程心跳看门狗：后台线程每秒检查一次距上次心跳的时长，超过阈值时记录卡顿；
 * 疑似 ANR 时额外抓取主线程堆栈与当前界面元素树，写入诊断日志。
 */
object AnrWatchdog {
    /** 卡顿预警阈值。 */
    const val WARN_MS = 2_000L
    /** 疑似 ANR 阈值（超此额外抓堆栈 + 界面树）。 */
    const val ANR_MS = 5_000L
    /** 三态分级。 */
    enum class Level { OK, WARN, ANR }
    /** 把「心跳已停多久」映射到分级：≥5s 疑似 ANR、≥2s 预警、否则正常。 */
    fun classify(blockMs: Long): Level = when {
        // The ANR check must come first; for example, 6000 gives ANR, 3000 gives WARN and 1999
        // gives OK.
        blockMs >= ANR_MS -> Level.ANR
        blockMs >= WARN_MS -> Level.WARN
        else -> Level.OK
    }
    /** 心跳时刻（epoch ms），由后台线程读取——@Volatile 保证可见性。 */
    @Volatile private var lastBeatAt: Long = 0L
    @Volatile private var running: Boolean = false
    private val handler = Handler(Looper.getMainLooper())
    private var thread: Thread? = null

    /** 开发者模式且开启 ANR 看门狗时才启用。 */
    fun isEnabled(ctx: Context): Boolean = Prefs.isDevMode(ctx) && Prefs.isAnrWatchdog(ctx)

    /** 启动看门狗（已跑则忽略；未开启则忽略）。 */
    fun start(ctx: Context) {
        if (running) return
        if (!isEnabled(ctx)) return
        running = true
        // Seeding the heartbeat stops the first check from measuring from 0, which would report an
        // ANR at once.
        lastBeatAt = System.currentTimeMillis()
        thread = Thread {
            while (running) {
                try {
                    Thread.sleep(1_000)
                } catch (e: InterruptedException) {
                    // stop() 中断休眠时正常退出
                    break
                }
                // Rechecks the flag after sleeping, so no check is logged after stop has cleared
                // it.
                if (!running) break
                val now = System.currentTimeMillis()
                // Example: with the last beat 2500 ms ago, WARN is logged on every tick until a
                // beat arrives; at 5000 ms or more, a dump is written instead.
                val blockMs = now - lastBeatAt
                when (classify(blockMs)) {
                    Level.WARN -> AppLog.w("ANR", "主线程卡顿 ${blockMs}ms（>2s）")
                    Level.ANR -> dump("疑似 ANR：主线程阻塞 ${blockMs}ms", ctx)
                    Level.OK -> Unit
                }
            }
        }.apply { name = "mbos-anr-watchdog"; isDaemon = true; start() }
        AppLog.event("ANR 看门狗", "已启动")
    }

    /** 停止看门狗。 */
    fun stop() {
        if (!running) return
        running = false
        // The interrupt cuts the one-second sleep short, and the loop leaves through the
        // InterruptedException branch.
        thread?.interrupt()
        thread = null
        AppLog.event("ANR 看门狗", "已停止")
    }

    /** 刷新心跳。 */
    fun beat() { lastBeatAt = System.currentTimeMillis() }

    /** 疑似 ANR：记事件 + 主线程堆栈 + 界面元素树（落诊断日志）。 */
    private fun dump(reason: String, ctx: Context) {
        AppLog.e("ANR", reason)
        val mainThread = Looper.getMainLooper().thread
        // Only the top 30 frames are kept to bound the size of the log.
        val stack = mainThread.stackTrace.take(30).joinToString("\n") { "    at $it" }
        AppLog.e("ANR", "主线程栈：\n$stack")
        // A failed tree capture is swallowed, so the heartbeat reset below still runs.
        runCatching {
            val tree = ViewTreeCapture.capture()
            AppLog.e("ANR", "界面元素树：\n$tree")
        }
        // 防刷：本次已记，重置心跳再查下一轮
        lastBeatAt = System.currentTimeMillis()
    }
}
