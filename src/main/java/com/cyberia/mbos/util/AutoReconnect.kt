package com.cyberia.mbos.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 全局自动重连状态机（单例）。
 *
 * 约束：
 *  - 本对象只调 [ConnectionHubProvider] 里注册的重连回调，不直接持有具体 VM。
 *  - 仅 Prefs.isAutoReconnect 为 true 时生效。
 *  - attempt 计数全局共享；每次调度前取消旧的 pending，同时只有一条重连任务。
 *  - 退避：1s 起、指数 ×2、封顶 30s，最多 [MAX_ATTEMPTS]=10 次；超限"放弃"。
 *  - 任一次连上：复位到 1s/0 次。
 *  - 用户主动断开（userInitiated）或处于抑制期：不触发重连。
 *
 * 状态向 UI 暴露：观察者拿到 [Status]（阶段 / attempt / 距下次重连毫秒数 / 类型）。
 *
 * 定时器跑在主线程 Handler 上。
 */
object AutoReconnect {

    /** 最多重连次数（首次断开记为 attempt=1；attempt>10 即放弃）。 */
    const val MAX_ATTEMPTS = 10

    /** 当前阶段。 */
    enum class Phase {
        /** 已连 / 用户主动断开 / 已取消 —— 空闲。 */
        IDLE,
        /** 某链路断开、正在等待下次重连（已经发出 postDelayed）。 */
        WAITING,
        /** 重连中：已把重连请求交给注册的回调。 */
        CONNECTING,
        /** 已用满 [MAX_ATTEMPTS] 次重连仍失败——放弃。 */
        GAVE_UP
    }

    /** 状态快照，对 UI 公开。空闲时 [attempt]==0、[nextDelayMs]==0。 */
    data class Status(
        val phase: Phase,
        val attempt: Int,
        val nextDelayMs: Long,
        val type: String
    ) {
        /** 便于 UI 直接展示的文本。 */
        fun humanText(): String = when (phase) {
            Phase.IDLE       -> ""
            Phase.WAITING    -> "连接掉线，${nextDelayMs / 1000} 秒后自动重连（第 $attempt/${MAX_ATTEMPTS} 次）"
            Phase.CONNECTING -> "正在自动重连（第 $attempt/${MAX_ATTEMPTS} 次）…"
            Phase.GAVE_UP    -> "自动重连失败（已试 $MAX_ATTEMPTS 次），请手动重新连接"
        }
    }

    /** 外部订阅者。 */
    fun interface StatusListener { fun onAutoReconnectStatus(status: Status) }

    // ======================== 内部状态 ========================

    private val lock = ReentrantLock()
    /**
     * Timers are posted to the main looper, so fire() always runs on the main thread;
     * removeCallbacks only cancels tasks posted through this same handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var phase: Phase = Phase.IDLE
    private var attempt = 0

    /** 最近一次连接的类型——重连时原样交给重连回调。 */
    @Volatile private var lastType: String = ""
    /** 最近一次连接的地址（供按地址重连）。为空时用 reconnect(lastType) 路径。 */
    @Volatile private var lastAddress: String? = null
    /** 应用 Context（用于调度时读 Prefs.isAutoReconnect、再触发重连回调）。 */
    @Volatile private var appCtx: Context? = null
    /** 当前已 postDelayed 的重连任务。null = 没有 pending。 */
    private var pending: Runnable? = null

    /** 抑制深度；大于 0 时直接忽略随之而来的"断开事件"，不让自动重连重新撑起来。 */
    private var suppressDepth: Int = 0

    private val listeners = CopyOnWriteArrayList<StatusListener>()

    // ======================== 公开 API ========================

    /** 注册订阅者。订阅者拿到当前快照由调用方自行读——不主动推一次。 */
    fun addListener(l: StatusListener) { listeners.add(l) }
    fun removeListener(l: StatusListener) { listeners.remove(l) }

    /**
     * 在抑制区内执行 [block]：期间到来的非用户断开事件不会触发重连。
     */
    fun <T> runSuppressed(block: () -> T): T {
        // A depth counter, not a flag, so nested runSuppressed calls keep suppression until the
        // outermost one ends.
        lock.withLock { suppressDepth++ }
        try { return block() }
        finally {
            // Runs in finally, so a throwing block still lowers the depth.
            lock.withLock { suppressDepth-- }
        }
    }

    /**
     * 发起连接时调一次，登记「最近一次连接」供后续自动重连复用：
     *  - [type]：连接类型
     *  - [address]：设备地址；为空时按 type 重连
     *  - [context]：保存其 application context，用来读 Prefs 与发起重连
     */
    fun noteConnect(type: String, address: String?, context: Context) {
        lock.withLock {
            lastType = type
            lastAddress = address
            appCtx = context.applicationContext
        }
    }

    /**
     * 一次连接断开事件。
     *
     * 决策顺序：
     *  0) userInitiated ⇒ 取消 pending、复位到 IDLE，不重连。
     *  1) suppressDepth>0 ⇒ 忽略。
     *  2) 未登记过连接或 Prefs 未开 autoReconnect ⇒ 忽略。
     *  3) attempt+1 计数；>[MAX_ATTEMPTS] ⇒ phase=GAVE_UP，cancel pending，返回。
     *  4) 否则 phase=WAITING，cancelPending，postDelayed 一条 [BackoffSchedule.delayFor(attempt)] 任务。
     *
     * 返回是否调度了重连任务（false=用户断开 / 自动重连未启用 / 抑制 / 已耗尽）。
     */
    fun noteDrop(userInitiated: Boolean): Boolean {
        if (userInitiated) {
            val st = lock.withLock {
                cancelPendingLocked()
                attempt = 0
                phase = Phase.IDLE
                snapshotLocked()
            }
            notify(st)
            return false
        }

        // 在锁外读回 @Volatile 字段
        val ctx = appCtx
        val type = lastType
        val address = lastAddress

        val st = lock.withLock {
            // Returning from inside the inline withLock leaves noteDrop directly: no count, no
            // notify, state unchanged.
            if (suppressDepth > 0) return false
            if (ctx == null || type.isEmpty()) return false
            if (!Prefs.isAutoReconnect(ctx)) return false

            // Counts drops since the last reset. The 11th drop gives GAVE_UP. Later drops keep
            // counting and stay GAVE_UP until noteConnected or cancel sets attempt back to 0.
            attempt++
            if (attempt > MAX_ATTEMPTS) {
                phase = Phase.GAVE_UP
                cancelPendingLocked()
                notify(snapshotLocked())
                return false
            }
            phase = Phase.WAITING
            // Removing the old task first keeps at most one reconnect posted.
            cancelPendingLocked()
            val delay = BackoffSchedule.delayFor(attempt)
            val runnable = Runnable { fire(ctx, type, address) }
            pending = runnable
            // For example, attempt=3 posts a 4000 ms delay and attempt=7 posts the 30000 ms cap.
            handler.postDelayed(runnable, delay)
            snapshotLocked()
        }
        // Listeners are called after the lock is released, so their work does not hold it.
        notify(st)
        return true
    }

    /**
     * 任一链路连上 —— 复位到 IDLE，所有 pending 立即取消。
     */
    fun noteConnected() {
        val st = lock.withLock {
            attempt = 0
            phase = Phase.IDLE
            cancelPendingLocked()
            snapshotLocked()
        }
        notify(st)
    }

    /** 取消一切 pending 并复位到 IDLE。 */
    fun cancel() {
        val st = lock.withLock {
            cancelPendingLocked()
            attempt = 0
            phase = Phase.IDLE
            snapshotLocked()
        }
        notify(st)
    }

    /** 读当前状态。 */
    fun status(): Status = lock.withLock { snapshotLocked() }

    fun isEnabled(ctx: Context): Boolean = Prefs.isAutoReconnect(ctx)

    // ======================== 内部 ========================

    private fun fire(ctx: Context, type: String, address: String?) {
        val st = lock.withLock {
            // If a reset ran before this task, phase is no longer WAITING and nothing is started.
            if (phase != Phase.WAITING) {
                // 在等待期间已被取消或复位——直接放弃
                return
            }
            phase = Phase.CONNECTING
            // Cleared because this task has already run, so a later cancel has nothing to remove.
            pending = null
            snapshotLocked()
        }
        notify(st)

        // The callback runs outside the lock. A failure counts as a drop, so the next attempt is
        // scheduled as after any other drop.
        runCatching {
            // 有地址就按地址重连；否则按 type 重连。
            if (!address.isNullOrBlank()) ConnectionHubProvider.reconnectByAddress(address, ctx)
            else ConnectionHubProvider.reconnect(type, ctx)
        }.onFailure {
            AppLog.w("AutoReconnect", "第 $attempt 次自动重连发起失败：${it.message}")
            noteDrop(false)
        }
    }

    private fun cancelPendingLocked() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
    }

    private fun snapshotLocked(): Status {
        // This is the full delay for this attempt, not the time left; humanText shows 30000 as
        // "30".
        val delay = if (phase == Phase.WAITING) BackoffSchedule.delayFor(attempt) else 0L
        return Status(phase, attempt, delay, lastType)
    }

    private fun notify(st: Status) {
        listeners.forEach { runCatching { it.onAutoReconnectStatus(st) } }
    }
}
