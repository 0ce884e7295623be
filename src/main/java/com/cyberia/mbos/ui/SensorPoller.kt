/*
 * Polls the board through a main-thread Handler: while active, a self-rescheduling Runnable sends
 * a read request every intervalMs, and a hub listener parses reply lines into snapshots posted to
 * onSnapshot. start registers the listener and ticks at once; stop cancels ticks and unregisters.
 * A companion set lets stopAll stop every started poller.
 */
package com.cyberia.mbos.ui

import android.os.Handler
import android.os.Looper
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 传感器轮询器。
 *
 * 工作方式：每隔 [intervalMs] 向开发板发一条 [Protocol.read] 请求，并从
 * [ConnectionHub] 的数据回调里把符合约定前缀的行解析成 [SensorSnapshot]，由
 * [onSnapshot] 回调给 UI。[start] 后立即跑一次，[stop] 后立刻停。
 *
 * 线程：解析在回调线程做，[onSnapshot] 会被投递到主线程，调用方不用切线程。
 */
class SensorPoller(private val intervalMs: Long = 800L) {

    /**
     * Read on the main thread at delivery time, so reassigning it affects only later snapshots.
     */
    var onSnapshot: ((SensorSnapshot) -> Unit)? = null

    // 用主线程 Looper 的 handler。
    private val handler = Handler(Looper.getMainLooper())

    private var active = false
    private var listener: MicrobitConnection.Listener? = null

    private val tick = object : Runnable {
        override fun run() {
            // Once stop clears active, the chain ends here instead of rescheduling.
            if (!active) return
            // 问一次开发板要当前数值。
            ConnectionHub.send(Protocol.read())
            handler.postDelayed(this, intervalMs)
        }
    }

    fun start() {
        // Repeated calls are ignored, keeping one listener and one tick chain per poller.
        if (active) return
        active = true
        // 监听开发板回的数据，只有能解析成快照的行才回调。
        val l = object : MicrobitConnection.Listener {
            override fun onState(state: ConnState) {}
            override fun onData(data: String) {
                val snap = parse(data) ?: return
                handler.post { onSnapshot?.invoke(snap) } // 切到主线程回调 UI
            }
        }
        listener = l
        ConnectionHub.addListener(l)
        ACTIVE.add(this)
        // 立刻拉一次，不等第一个间隔。
        handler.postDelayed(tick, 0)
    }

    fun stop() {
        active = false
        handler.removeCallbacks(tick)
        listener?.let { ConnectionHub.removeListener(it) }
        listener = null
        ACTIVE.remove(this)
    }

    companion object {
        // 进程内所有在用的轮询器。
        private val ACTIVE = CopyOnWriteArraySet<SensorPoller>()

        fun stopAll() {
            ACTIVE.toList().forEach { it.stop() }
        }

        /**
         * 把一行观察数据解析成快照。缺字段按空处理、不符合前缀或缺必需字段的行返回 null。
         * 按分隔符拆字段、用关键字取值（顺序无关、可缺字段）。
         */
        fun parse(line: String): SensorSnapshot? {
            val trimmed = line.trim()
            if (!trimmed.startsWith("")) return null
            val fields = HashMap<String, String>(9)
            for (seg in trimmed.split(*charArrayOf())) {
                val p = seg.split(*charArrayOf(), limit = 2)
                // With limit = 2, later separators stay inside the value; a repeated key
                // overwrites the earlier value.
                if (p.size == 2) fields[p[0].trim()] = p[1].trim()
                // 拆不成键值对的散词直接跳过，容错
            }
            // Only this key is required; any other missing key becomes null or false below.
            if (!fields.containsKey("")) return null

            return SensorSnapshot(
                a = fields[""] == "1",
                b = fields[""] == "1",
                t = fields[""]?.toDoubleOrNull(),
                l = fields[""]?.toIntOrNull(),
                x = fields[""]?.toIntOrNull(),
                y = fields[""]?.toIntOrNull(),
                z = fields[""]?.toIntOrNull(),
                c = fields[""]?.toIntOrNull(),
                // 值为 none 或缺失都传 null
                g = fields[""]?.takeIf { it.isNotEmpty() && it != "none" },
            )
        }
    }
}
