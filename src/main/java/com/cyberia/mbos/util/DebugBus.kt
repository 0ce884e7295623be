/*
 * Keeps a bounded, lock-guarded queue of sent, received and state text lines, recorded only while
 * capture is on, and reads it back as snapshots. The tx, rx and state methods all go through
 * record, which shortens and timestamps each line into a Packet. The packets, size and clear
 * methods read or empty the same queue under the same lock. connectionSnapshot reports link status
 * on its own and never touches the queue.
 */
package com.cyberia.mbos.util

import com.cyberia.mbos.ble.ConnectionHub
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Lightweight in-memory capture of connection traffic.
 *
 * Only records while [captureEnabled] is true; otherwise every call is a
 * no-op. Turning capture off drops everything recorded so far.
 */
object DebugBus {

    enum class Dir { TX, RX, STATE }

    data class Packet(val dir: Dir, val text: String, val timeMs: Long) {
        /**
         * Formatted once, when the packet is built; each thread gets its own formatter from fmt
         * because SimpleDateFormat is not thread-safe.
         */
        private val stamp: String = fmt.get()!!.format(Date(timeMs))
        fun render(): String {
            val tag = when (dir) {
                Dir.TX -> "→ 发送"
                Dir.RX -> "← 接收"
                Dir.STATE -> "◆ 状态"
            }
            return "$stamp $tag $text"
        }

        companion object {
            private val fmt = ThreadLocal.withInitial { SimpleDateFormat("HH:mm:ss.SSS", Locale.US) }
        }
    }

    /**
     * Cap on stored packets, and also the default count for packets().
     */
    private const val MAX_PACKETS = 400

    private val lock = ReentrantLock()
    private val ring = ArrayDeque<Packet>()

    @Volatile
    var captureEnabled: Boolean = false
        set(on) {
            field = on
            // Only turning capture off empties the queue, under the lock so the clear cannot
            // interleave with an add or a snapshot.
            if (!on) lock.withLock { ring.clear() }
        }

    fun tx(line: String) = record(Dir.TX, line)
    fun rx(line: String) = record(Dir.RX, line)
    fun state(text: String) = record(Dir.STATE, text)

    private fun record(dir: Dir, text: String) {
        if (!captureEnabled) return
        lock.withLock {
            // Text is cut to 240 characters and stamped with wall-clock time.
            ring.addLast(Packet(dir, text.take(240), System.currentTimeMillis()))
            // Evicts from the front, so the 401st packet drops the oldest and the queue never
            // holds more than 400.
            while (ring.size > MAX_PACKETS) ring.removeFirst()
        }
    }

    /** Snapshot of recorded packets, oldest first. */
    fun packets(n: Int = MAX_PACKETS): List<Packet> =
        lock.withLock { ring.toList().takeLast(n) }

    fun clear() = lock.withLock { ring.clear() }

    fun size(): Int = lock.withLock { ring.size }

    /** Multi-line snapshot of the current connection state. */
    fun connectionSnapshot(): String = buildString {
        val conn = ConnectionHub.current
        appendLine("类型：${conn?.type?.uppercase() ?: "无"}")
        appendLine("已连接：${if (ConnectionHub.isConnected()) "是" else "否"}")
        appendLine("实例：${conn?.javaClass?.simpleName ?: "-"}")
        appendLine("可发送：${if (ConnectionHub.isConnected()) "是" else "否（未连接）"}")
    }
}
