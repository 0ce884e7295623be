/*
 * Keeps one shared MicrobitConnection for the whole process and fans its events out to many
 * listeners. Every connect path (by type, by BLE address, simulator, and the two reconnect
 * methods) follows the same order inside AutoReconnect.runSuppressed: report the attempt,
 * disconnect the old link, store the new one in current, then start it with a fresh wrap()
 * listener. wrap() logs each state and data line and forwards it to every listener. On a connected
 * state it also saves the link to Prefs, which ensureLink later replays.
 */
package com.cyberia.mbos.ble

import android.content.Context
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.AutoReconnect
import com.cyberia.mbos.util.ConnectionHubProvider
import com.cyberia.mbos.util.DebugBus
import com.cyberia.mbos.util.Prefs
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 进程内单例：维护当前 [MicrobitConnection]，供各页面共享。
 * 支持 BLE、USB 串口与模拟器三种接入方式。
 *
 * 通信 / 日志 / 调试总线：
 *  - **RX**：连接层回调收到的每一行数据，统一走 [DebugBus.rx]，再分发给所有监听器；
 *  - **TX**：经 [send] 发出的每一行指令，走 [DebugBus.tx]；
 *  - **状态**：连接状态变化走 [DebugBus.state] 与 [com.cyberia.mbos.util.AppLog]。
 *
 * 连接动作与底层断线都会通知 [AutoReconnect]；连接成功后写入"上次连接"，
 * 作为自动重连的依据；手动断开以 userInitiated = true 通知 [AutoReconnect]。
 */
object ConnectionHub {
    var current: MicrobitConnection? = null
        private set
    /**
     * Being a set, adding the same listener twice keeps one copy. Copy-on-write iteration lets a
     * listener add or remove listeners from inside a callback without breaking the forEach loops
     * below.
     */
    private val listeners = CopyOnWriteArraySet<MicrobitConnection.Listener>()

    /** 进程级 Application Context，便于在事件回调中持久化最近连接而无需调用方额外传入；
     *  由各连接入口与 [ensureLink] 写入。 */
    @Volatile private var appCtx: Context? = null

    /** 把自己的重连能力（按类型 / 按地址）注册给 [ConnectionHubProvider]。 */
    init {
        // Runs once, when the object is first accessed, so the provider can only call reconnect
        // and reconnectByAddress after ConnectionHub has been loaded.
        ConnectionHubProvider.register(
            { type, ctx -> reconnect(type, ctx) },
            { address, ctx -> reconnectByAddress(address, ctx) },
        )
    }

    fun isConnected(): Boolean = current?.isConnected() == true

    /**
     * Empty string when there is no connection object.
     */
    fun type(): String = current?.type ?: ""

    fun connect(type: String, context: Context, listener: MicrobitConnection.Listener) {
        listeners.add(listener)
        appCtx = context.applicationContext
        AutoReconnect.runSuppressed {
            AutoReconnect.noteConnect(type, null, context)
            current?.disconnect()
            // Only "usb" picks USB here; every other string, "sim" included, builds a
            // BleConnection, and the simulator has its own entry point.
            val conn = when (type) {
                "usb" -> UsbConnection()
                else -> BleConnection()
            }
            // current is set before connect so callbacks fired during the attempt, such as
            // rememberLastLink, read the new link. If connect throws, the error is only logged and
            // current keeps the unstarted object.
            current = conn
            try {
                conn.connect(context, wrap())
            } catch (e: Throwable) {
                AppLog.e("Conn", "建立 ${type.uppercase()} 连接失败", e)
            }
        }
    }

    /** 直接按已知蓝牙地址连接（跳过扫描）。 */
    fun connectByAddress(address: String, context: Context, listener: MicrobitConnection.Listener) {
        listeners.add(listener)
        appCtx = context.applicationContext
        AutoReconnect.runSuppressed {
            AutoReconnect.noteConnect("ble", address, context)
            current?.disconnect()
            val conn = BleConnection()
            current = conn
            try {
                conn.connectByAddress(context, address, wrap())
            } catch (e: Throwable) {
                AppLog.e("Conn", "按地址直连失败：$address", e)
            }
        }
    }

    /** 接入模拟器。 */
    fun connectSimulator(context: Context, listener: MicrobitConnection.Listener) {
        listeners.add(listener)
        appCtx = context.applicationContext
        AutoReconnect.runSuppressed {
            AutoReconnect.noteConnect("sim", null, context)
            current?.disconnect()
            val conn = SimulatorConnection()
            current = conn
            try {
                conn.connect(context, wrap())
            } catch (e: Throwable) {
                AppLog.e("Conn", "接入模拟器失败", e)
            }
        }
    }

    /** 底层连接回调的聚合代理：日志 → 调试总线 → 业务监听器。 */
    private fun wrap(): MicrobitConnection.Listener = object : MicrobitConnection.Listener {
        override fun onState(state: ConnState) {
            AppLog.i("Conn", "连接状态：${if (!state.connected) "未连接" else "已连接"} · ${state.message}")
            DebugBus.state("${if (!state.connected) "未连接" else "已连接"} · ${state.message}")
            // Each listener runs in its own runCatching, so one throwing listener neither stops
            // the rest nor skips the Prefs write and AutoReconnect note below.
            listeners.forEach { runCatching { it.onState(state) } }
            // 连接成功时记录最近一次成功建立的连接，作为自动恢复的依据；断开时通知自动重连。
            if (state.connected) {
                rememberLastLink()
                AutoReconnect.noteConnected()
            } else {
                AutoReconnect.noteDrop(false)
            }
        }

        override fun onData(data: String) {
            DebugBus.rx(data)
            listeners.forEach { runCatching { it.onData(data) } }
        }
    }

    /** 把当前连接（类型 + 设备地址）写入"上次成功连接"，作为自动重连目标。 */
    private fun rememberLastLink() {
        val conn = current ?: return
        val ctx = appCtx ?: return
        // Besides the callback's state, current itself must report connected before anything is
        // written.
        if (!conn.isConnected()) return
        runCatching {
            Prefs.setLastLink(ctx, conn.type, conn.getAddress())
        }.onFailure { AppLog.w("Conn", "记录上次连接失败：${it.message}") }
    }

    /** 仅注册监听；若当前存在连接，立即回调一次状态。 */
    fun addListener(listener: MicrobitConnection.Listener) {
        listeners.add(listener)
        // The replayed state comes from current with a generic message. With no current object the
        // listener hears nothing until the next real event.
        current?.let { runCatching { listener.onState(ConnState(it.isConnected(), if (it.isConnected()) "已连接" else "未连接")) } }
    }

    fun removeListener(listener: MicrobitConnection.Listener) { listeners.remove(listener) }

    /** 把一行指令交给当前连接发送。发送前在调试总线留一份 TX 记录。 */
    fun send(line: String): Boolean {
        DebugBus.tx(line)
        // The TX record is written even when nothing can be sent; with no connection the result is
        // false.
        return current?.send(line) ?: false
    }

    /**
     * 调试 · 仿真"收到一行数据"：记入 [DebugBus] 并分发给当前所有监听器。
     */
    fun debugEmitData(data: String) {
        DebugBus.rx(data)
        listeners.forEach { runCatching { it.onData(data) } }
    }

    /** 调试 · 仿真"连接状态变化"，分发给当前所有监听器。 */
    fun debugEmitState(connected: Boolean, msg: String) {
        // Unlike real state changes, this skips DebugBus, AppLog and AutoReconnect; only listeners
        // see it.
        listeners.forEach { runCatching { it.onState(ConnState(connected, msg)) } }
    }

    /**
     * 调试 · 模拟意外断线：直接断开当前连接（不清空 [current]），
     * 由连接层的状态回调走与真实断线相同的流程。
     */
    fun debugSimulateDrop() {
        AppLog.event("调试", "模拟意外断线（演练自动重连）")
        // Unlike disconnect, this is not wrapped in runSuppressed, reports no user drop and leaves
        // current in place.
        runCatching { current?.disconnect() }
    }

    /** 断开连接。以用户主动断开通知 [AutoReconnect]，再断开并清空当前连接。 */
    fun disconnect() {
        // The drop is reported as user-initiated before disconnecting, and the link's own state
        // callback is suppressed, so it is not taken for an unexpected drop.
        AutoReconnect.noteDrop(true)
        // Clearing current afterwards is what lets a later ensureLink without force start a new
        // link.
        AutoReconnect.runSuppressed { current?.disconnect() }; current = null
    }

    // ──────────── 自动重连编排（接入 Prefs 持久化最近连接） ────────────

    /**
     * 按 [Prefs] 中记录的上次链路发起重连：有地址则按地址直连，否则按类型重连。
     * 非 [force] 时，若已连接或已有连接对象则不做任何事。
     *
     * @param context 任意 Context（会自动取 applicationContext）
     * @param force true 时无论当前状态如何都发起重连
     * @return 本次调用是否触发了实际连接动作
     */
    fun ensureLink(context: Context, force: Boolean = false): Boolean {
        // isConnected() can only be true when current is non-null, so without force any existing
        // object, even a failed one, blocks the reconnect. Example: after disconnect() current is
        // null and the saved link is replayed; after a connect that threw, current is still set
        // and this returns false.
        if (!force && (isConnected() || current != null)) return false
        val ctx = context.applicationContext
        appCtx = ctx
        // No saved type means no link was ever persisted, so nothing is attempted.
        val type = Prefs.getLastLinkType(ctx) ?: return false
        val addr = Prefs.getLastLinkAddress(ctx)
        AutoReconnect.runSuppressed {
            // A null, empty or whitespace-only address falls back to reconnect by type; any other
            // value is used as a BLE address.
            if (addr.isNullOrBlank()) {
                reconnect(type, ctx)
            } else {
                reconnectByAddress(addr, ctx)
            }
        }
        // True means an attempt was started, not that it worked: errors inside reconnect are
        // caught and logged there.
        return true
    }

    /**
     * 按传输类型重连：先断开当前连接，再建立新连接（"usb" / "sim"，其余按 BLE）。
     */
    fun reconnect(type: String, context: Context) {
        AutoReconnect.runSuppressed {
            AutoReconnect.noteConnect(type, null, context)
            current?.disconnect()
            // Here "sim" maps to the simulator, unlike in connect.
            val conn = when (type) {
                "usb" -> UsbConnection()
                "sim" -> SimulatorConnection()
                else -> BleConnection()  // 包括 BLE
            }
            current = conn
            try {
                conn.connect(context, wrap())
            } catch (e: Throwable) {
                AppLog.e("Conn", "自动重连（${type.uppercase()}）发起失败", e)
            }
        }
    }

    /**
     * 按已知蓝牙地址直接重连：先断开当前连接，再用 [BleConnection.connectByAddress] 建立新连接。
     *
     * @param address 上次连接的 BLE 设备地址（如 "AA:BB:CC:DD:EE:FF"）
     */
    fun reconnectByAddress(address: String, context: Context) {
        AutoReconnect.runSuppressed {
            AutoReconnect.noteConnect("ble", address, context)
            current?.disconnect()
            val conn = BleConnection()
            // Same order as connectByAddress; the type noted is always "ble", whatever type was
            // saved.
            current = conn
            try {
                conn.connectByAddress(context, address, wrap())
            } catch (e: Throwable) {
                AppLog.e("Conn", "自动重连（BLE 地址）发起失败：$address", e)
            }
        }
    }
}
