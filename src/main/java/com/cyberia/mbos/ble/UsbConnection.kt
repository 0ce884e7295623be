/*
 * Connects to a USB serial device through the Android USB host API and exchanges text lines with
 * it. connect() picks a device and either opens it at once or asks for permission, in which case
 * permReceiver's broadcast calls openDevice(). openDevice() claims interfaces, picks the bulk
 * endpoints, sends the line settings, registers detachReceiver and then starts a thread that reads
 * bulk IN and passes completed lines to the listener. The read thread, both receivers and
 * disconnect() share the connected flag and running. Errors go to the listener as ConnState
 * messages, through fail() during setup and through notifyDisconnected() once connected.
 */
package com.cyberia.mbos.ble

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import java.util.concurrent.atomic.AtomicBoolean

/**
 * USB 连接（CDC ACM）。
 *
 * 用于通过 **OTG 数据线直连 micro:bit V2 的 USB 口**，自己用 bulkTransfer 直接收发，
 * 串口参数为 115200/8N1。
 *
 * 权限机制（最终用户必须点"允许"一次）：
 *   - 如果设备已被授予过权限，直接打开；
 *   - 未授权则调用 UsbManager.requestPermission()，监听广播回包再打开。
 */
class UsbConnection : MicrobitConnection {

    override val type: String = "usb"

    /**
     * Holds the application context rather than the caller's, so that disconnect() can later
     * unregister the receivers that were registered on it.
     */
    private var ctx: Context? = null
    private var listener: MicrobitConnection.Listener? = null
    private var manager: UsbManager? = null
    private var device: UsbDevice? = null
    /**
     * The connection and both endpoints are set in openDevice() and cleared in disconnect(); the
     * read loop rereads inEp on each pass, so clearing it ends the loop.
     */
    private var connection: UsbDeviceConnection? = null
    private var inEp: UsbEndpoint? = null
    private var outEp: UsbEndpoint? = null
    /**
     * Volatile because it is read by the read thread, the broadcast callbacks and callers of
     * send() and isConnected().
     */
    @Volatile private var connected = false
    /**
     * Gates the read loop; both disconnect() and notifyDisconnected() clear it, and the thread
     * stops at its next check.
     */
    private val running = AtomicBoolean(false)
    /**
     * Records whether each receiver was registered, so that disconnect() unregisters only those;
     * Android throws when an unregistered receiver is unregistered.
     */
    private var permRegistered = false
    private var detachRegistered = false

    /**
     * 监听「设备被物理拔出」广播：匹配到本设备时走 notifyDisconnected()，
     * 把 "micro:bit 已断开连接（USB 拔出）" 报给 UI。
     */
    private val detachReceiver = object : BroadcastReceiver() {
        @Suppress("DEPRECATION")
        override fun onReceive(c: Context, intent: Intent?) {
            // 整体兜底：绝不能让广播回调本身崩溃。
            try {
                if (intent == null || intent.action != UsbManager.ACTION_USB_DEVICE_DETACHED) return
                // From API 33 the typed getParcelableExtra overload is used; older versions need
                // the deprecated untyped one, hence the suppression.
                val d = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                else
                    intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                // Unplugging any other USB device also sends this broadcast, so anything that is
                // not the stored device is ignored.
                if (d != device) return
                notifyDisconnected("micro:bit 已断开连接（USB 拔出）")
            } catch (_: Throwable) {
                // 兜底
            }
        }
    }

    /**
     * 系统 USB 权限弹框的回包：靠 `EXTRA_PERMISSION_GRANTED` 判定，授权则打开设备，否则报错。
     */
    private val permReceiver = object : BroadcastReceiver() {
        @Suppress("DEPRECATION")
        override fun onReceive(c: Context, intent: Intent?) {
            try {
                if (intent == null || intent.action != ACTION_USB_PERMISSION) return
                val d = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                else
                    intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                // A reply about some other device neither opens nor fails. permReceiver stays
                // registered until disconnect().
                if (d == device && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    openDevice()
                } else if (d == device) {
                    fail("USB 权限被拒绝")
                }
            } catch (_: Throwable) {
                // 兜底：不能让 BroadcastReceiver 抛出
            }
        }
    }

    /**
     * Gives no return value: the outcome reaches the listener through onState. This happens at
     * once if permission is already held, otherwise after the permission reply. Any exception is
     * turned into a fail() message.
     */
    override fun connect(context: Context, listener: MicrobitConnection.Listener) {
        try {
            this.ctx = context.applicationContext
            this.listener = listener
            manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            // The safe cast gives null when the service is absent, and `return fail(...)` then
            // ends connect().
            val m = manager ?: return fail("设备不支持 USB 主机模式（请确认已开启 OTG）")

            device = findMicrobit(m)
            val target = device ?: return fail("未找到 micro:bit，请先用 OTG 数据线连接，并确认已开启手机 OTG 开关")

            if (m.hasPermission(target)) {
                // 已授权：直接打开，连 PendingIntent / Receiver 都不创建
                openDevice()
            } else {
                // 未授权：注册广播接收 + 创建 PendingIntent + 调系统请求
                try {
                    listener.onState(ConnState(false, "请求 USB 权限…"))
                    // setPackage makes the permission broadcast explicit, so it is delivered only
                    // to this app.
                    val perm = Intent(ACTION_USB_PERMISSION).apply { setPackage(context.packageName) }
                    // The system fills the device and the grant into the reply, so from Android 12
                    // on the intent must be mutable.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                    // Request code 0 with FLAG_UPDATE_CURRENT means repeated connect() calls reuse
                    // one PendingIntent and update its contents.
                    val pi = PendingIntent.getBroadcast(context, 0, perm, flags)
                    val filter = IntentFilter(ACTION_USB_PERMISSION)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.registerReceiver(permReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        @Suppress("UnspecifiedRegisterReceiverFlag")
                        context.registerReceiver(permReceiver, filter)
                    }
                    // Set before requestPermission, so disconnect() still unregisters the receiver
                    // if the request throws.
                    permRegistered = true
                    m.requestPermission(target, pi)
                } catch (t: Throwable) {
                    fail("无法请求 USB 权限：${t.message}")
                }
            }
        } catch (t: Throwable) {
            fail("USB 连接异常：${t.message}")
        }
    }

    /** 遍历设备树，寻找 micro:bit（按 VID/PID 或按 CDC 数据类接口）。 */
    private fun findMicrobit(m: UsbManager): UsbDevice? {
        // 1) 先按 VID(0x0D28)+PID(0x0204) 精确匹配
        for (d in m.deviceList.values) {
            // Exact matches are checked over the whole device list first, so the class fallback
            // below is used only when no device has this vendor and product id.
            if ((d.vendorId == 0x0D28 && d.productId == 0x0204)) return d
        }
        // 2) 兜底：任何带 CDC 数据类接口(10)的设备
        for (d in m.deviceList.values) {
            for (i in 0 until d.interfaceCount) {
                // An interface that cannot be fetched is treated as absent rather than aborting
                // the scan.
                val itf = try { d.getInterface(i) } catch (_: Throwable) { null } ?: continue
                if (itf.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) return d
            }
        }
        return null
    }

    // ────────────────────────────────────────────────────────────────────
    // 把每次 bulkTransfer 的返回值分类为三种语义，再由调用方推进 failStreak：
    //
    //   READ_IDLE              result == 0（正常无数据）或 -110 / -11 / -4（可重试）
    //                          → 不计失败，failStreak 归零。
    //   READ_DEVICE_GONE       -108 / -107 / -19 / -2 → 连续 DEVICE_GONE_LIMIT(2) 次即断开。
    //   READ_TRANSIENT         其他值 → 连续 TRANSIENT_FAIL_LIMIT(20) 次才断开。
    // ────────────────────────────────────────────────────────────────────
    companion object {
        private const val ACTION_USB_PERMISSION = "com.cyberia.mbos.USB_PERMISSION"
        const val READ_IDLE = 0
        const val READ_DEVICE_GONE = 1
        const val READ_TRANSIENT = 2
        const val TRANSIENT_FAIL_LIMIT = 20
        /** 连续 DEVICE_GONE_LIMIT(2) 次 READ_DEVICE_GONE 才视为真正断开。 */
        const val DEVICE_GONE_LIMIT = 2

        /** 把 `bulkTransfer` 的返回码分类为 READ_* 三档。 */
        internal fun classifyReadResult(result: Int): Int = when {
            result == 0 -> READ_IDLE
            result == -110 || result == -11 || result == -4 -> READ_IDLE
            result == -108 || result == -107 || result == -19 || result == -2 -> READ_DEVICE_GONE
            else -> READ_TRANSIENT
        }

        /**
         * 读线程「这次 bulkTransfer 应该把 failStreak 变成多少、是否空闲、要不要断」的纯函数判决。
         */
        internal fun evaluateRead(result: Int, failStreak: Int): ReadVerdict {
            // The streak counter is shared by both failure classes. After 19 transient failures a
            // further -1 brings it to 20, which reaches TRANSIENT_FAIL_LIMIT. After 5 transient
            // failures a single -2 brings it to 6, which is at least DEVICE_GONE_LIMIT and
            // disconnects.
            if (result > 0) return ReadVerdict(0, true, false)
            val cls = classifyReadResult(result)
            if (cls == READ_IDLE) return ReadVerdict(0, true, false)
            val next = failStreak + 1
            val limit = if (cls == READ_DEVICE_GONE) DEVICE_GONE_LIMIT else TRANSIENT_FAIL_LIMIT
            return ReadVerdict(next, false, next >= limit)
        }
    }

    /** 找接口 → 打开 → CDC 配置 → 找端点 → 起收线程。 */
    private fun openDevice() {
        // Reached either directly from connect() or from permReceiver after the user grants
        // permission.
        val d = device ?: return fail("设备丢失")
        val m = manager ?: return fail("USB 管理器丢失")

        try {
            // ── 1) 打开 USB 设备句柄 ──
            connection = m.openDevice(d)
            // openDevice returns null when the handle cannot be opened.
            if (connection == null) {
                return fail("无法打开 USB 设备（可能正被其他应用占用，请关闭文件管理器等）")
            }

            // ── 2) 按类别找到 CDC 通讯接口(2)和数据接口(10) ──
            var dataIf: UsbInterface? = null
            var commIf: UsbInterface? = null
            for (i in 0 until d.interfaceCount) {
                val itf = try { d.getInterface(i) } catch (_: Throwable) { null } ?: continue
                // If several interfaces share a class, the last one found is used.
                when (itf.interfaceClass) {
                    UsbConstants.USB_CLASS_COMM -> commIf = itf
                    UsbConstants.USB_CLASS_CDC_DATA -> dataIf = itf
                }
            }
            // 兜底：取第一个带 bulk 端点、且不是大容量存储类的接口
            if (dataIf == null) {
                for (i in 0 until d.interfaceCount) {
                    val itf = try { d.getInterface(i) } catch (_: Throwable) { null } ?: continue
                    // Skipping mass storage keeps a drive-style interface with bulk endpoints from
                    // being taken as the serial data interface.
                    if (itf.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE) continue
                    val hasBulk = (0 until itf.endpointCount).any {
                        val ep = try { itf.getEndpoint(it) } catch (_: Throwable) { null }
                        ep != null && ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                    }
                    if (hasBulk) { dataIf = itf; break }
                }
            }
            // Each setup failure after the handle is open closes it and clears the field before
            // reporting.
            val di = dataIf ?: run {
                try { connection?.close() } catch (_: Throwable) {}
                connection = null
                return fail("未找到 CDC 串口端点（请确认连接的是 micro:bit V2 数据口）")
            }

            // ── 3) 认领接口 ──
            try { commIf?.let { connection?.claimInterface(it, true) } } catch (_: Throwable) {}
            val claimed = try { connection?.claimInterface(di, true) == true } catch (_: Throwable) { false }
            if (!claimed) {
                try { connection?.close() } catch (_: Throwable) {}
                connection = null
                return fail("无法认领 CDC 串口接口（可能正被系统或其他应用占用）")
            }

            // ── 4) 找 bulk IN / bulk OUT ──
            for (j in 0 until di.endpointCount) {
                val ep = try { di.getEndpoint(j) } catch (_: Throwable) { null } ?: continue
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    // If several bulk endpoints point the same way, the last one wins.
                    if (ep.direction == UsbConstants.USB_DIR_IN) inEp = ep
                    else if (ep.direction == UsbConstants.USB_DIR_OUT) outEp = ep
                }
            }
            if (inEp == null || outEp == null) {
                try { connection?.close() } catch (_: Throwable) {}
                connection = null
                return fail("CDC 端点不完整（缺少批量 IN 或 OUT）")
            }

            // ── 5) 接口寻址值 ──
            // CDC 控制请求的 wIndex 指向通讯接口的真实 id，缺通讯接口才退而用 0。
            val commId = commIf?.id ?: 0

            // ── 6) 行编码 + 控制线 ──
            // SET_LINE_CODING(0x20)：115200 波特、1 停止位、无校验、8 数据位
            val lineCoding = byteArrayOf(0, 0xC2.toByte(), 1, 0, 0, 0, 8, 0)
            try {
                // Return values and exceptions of both control requests are ignored, so a device
                // that rejects them still ends up connected.
                connection?.controlTransfer(0x21, 0x20, 0, commId, lineCoding, lineCoding.size, 0)
                // SET_CONTROL_LINE_STATE(0x22)：置 DTR | RTS
                connection?.controlTransfer(0x21, 0x22, 3, commId, null, 0, 0)
            } catch (_: Throwable) {}

            // Set before the receiver registration and before send(): send() refuses to write
            // while disconnected, and fail() stays silent from here on.
            connected = true
            // 注册「USB 物理拔出」广播；detachReceiver 只在 EXTRA_DEVICE 命中当前 device 时处理。
            try {
                val f = IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ctx?.registerReceiver(detachReceiver, f, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    ctx?.registerReceiver(detachReceiver, f)
                }
                detachRegistered = true
            } catch (_: Throwable) {}
            listener?.onState(ConnState(true, "已连接（USB）"))
            // A failed write of this first line does not abort the connection.
            try { send("BOOT\n") } catch (_: Throwable) {}
            startRead()
        } catch (t: Throwable) {
            // 任何步骤抛出的异常都兜底成可读错误文案。
            try { connection?.close() } catch (_: Throwable) {}
            connection = null
            fail("打开 USB 串口失败：${t.message}")
        }
    }

    /**
     * 后台读线程：循环读 bulk IN 端点 → [LineBuffer] 按行切分 → 交 listener.onData()；
     * 读失败时由 [evaluateRead] 推进 failStreak 并判定是否断开。
     */
    private fun startRead() {
        running.set(true)
        Thread {
            // The 512-byte buffer and the LineBuffer belong to this thread alone, so nothing else
            // touches them concurrently.
            val buf = ByteArray(512)
            val lineBuffer = LineBuffer()
            var failStreak = 0
            while (running.get()) {
                val ep = inEp ?: break
                val r = try {
                    // A null connection, for example after disconnect(), yields -1 and counts as a
                    // transient failure.
                    connection?.bulkTransfer(ep, buf, buf.size, 500) ?: -1
                } catch (_: Throwable) { -1 }
                if (r > 0) {
                    failStreak = 0               // 读到字节 → 设备健在，重置
                    try {
                        lineBuffer.append(String(buf, 0, r, Charsets.UTF_8))
                            .forEach { line -> listener?.onData(line) }
                    } catch (_: Throwable) {}
                    // 不 sleep：持续有数据时不降吞吐
                } else {
                    val verdict = evaluateRead(r, failStreak)
                    failStreak = verdict.failStreak
                    if (verdict.disconnected) {
                        notifyDisconnected("micro:bit 已断开连接（USB 数据中断）")
                        break
                    }
                    // 空闲短睡，失败多睡一拍降 CPU
                    try { Thread.sleep(if (verdict.idle) 20L else 80L) } catch (_: Throwable) {}
                }
            }
        }.start()
    }

    /**
     * Writes only when connected and an OUT endpoint exists. It advances by the count actually
     * written, so 150 bytes go out as 64, 64 and 22. A failure midway returns false after the
     * earlier chunks have already been sent.
     */
    override fun send(line: String): Boolean {
        val ep = outEp ?: return false
        if (!connected) return false
        val bytes = line.toByteArray(Charsets.UTF_8)
        var offset = 0
        // 按 64 字节分块写入 bulk OUT 端点，任一块失败即返回 false
        while (offset < bytes.size) {
            val chunk = minOf(64, bytes.size - offset)
            val r = try { connection?.bulkTransfer(ep, bytes, offset, chunk, 500) ?: -1 } catch (_: Throwable) { -1 }
            if (r <= 0) return false
            offset += r
        }
        return true
    }

    override fun isConnected(): Boolean = connected

    /**
     * wasConnected is captured first, so the "已断开连接" message is sent only if a connection was up.
     * notifyDisconnected() itself clears connected and running again.
     */
    override fun disconnect() {
        val wasConnected = connected
        running.set(false)
        // 先解注册广播，再关闭设备句柄并清空端点。
        if (permRegistered) {
            try { ctx?.unregisterReceiver(permReceiver) } catch (_: Throwable) {}
            permRegistered = false
        }
        if (detachRegistered) {
            try { ctx?.unregisterReceiver(detachReceiver) } catch (_: Throwable) {}
            detachRegistered = false
        }
        // Closing the handle also makes any pending bulkTransfer in the read thread return a
        // failure.
        try { connection?.close() } catch (_: Throwable) {}
        connection = null
        inEp = null; outEp = null
        if (wasConnected) notifyDisconnected("已断开连接")
        connected = false
    }

    // 只在仍处于已连接状态时生效：读线程、detachReceiver 可能各报一次断开，仅第一次上报。
    @Synchronized
    private fun notifyDisconnected(msg: String) {
        // The read thread, detachReceiver and disconnect() can all call this; it is synchronized,
        // so only the first call reports.
        if (!connected) return
        // running is cleared here as well, so a drop reported by detachReceiver also stops the
        // read thread.
        connected = false
        running.set(false)
        try { listener?.onState(ConnState(false, msg)) } catch (_: Throwable) {}
    }

    // 已连接时不上报失败，避免把正常连接误显示为断开。
    private fun fail(msg: String) {
        // connected becomes true only near the end of openDevice(), so fail() reports setup errors
        // and is silent after a successful connection.
        if (connected) return
        listener?.onState(ConnState(false, msg))
    }
}
