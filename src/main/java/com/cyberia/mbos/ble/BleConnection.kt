/*
 * Connects the phone to a micro:bit over a BLE serial service and turns its notifications into
 * text lines. connect tries an already bonded micro:bit first; otherwise it scans for up to 15
 * seconds and then falls back to bonded devices. connectGatt arms a 20-second timeout, while
 * gattCallback raises the MTU, discovers services, picks the RX/TX characteristic pair and enables
 * notifications on TX. Every path shares the flag settled: it turns true on success or on failure,
 * and fail does nothing once it is set, so each attempt reports one outcome. A bond-state receiver
 * registered in prepare lets a discovery that fails on an unbonded device start pairing and then
 * resume.
 */
package com.cyberia.mbos.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * BLE 串口（Nordic UART / micro:bit UART 服务）连接 micro:bit。
 * 主路径：读取系统里【已配对】的 micro:bit 直连；
 * 备路径：扫描 15 秒，找不到再回退到已配对设备，仍没有就报错。
 */
class BleConnection : MicrobitConnection {

    override val type = "ble"

    private var ctx: Context? = null
    private var adapter: BluetoothAdapter? = null
    private var scanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null
    private var rxChar: BluetoothGattCharacteristic? = null   // App → 板
    private var txChar: BluetoothGattCharacteristic? = null   // 板 → App
    private var listener: MicrobitConnection.Listener? = null
    /**
     * Main-looper handler that schedules the scan window, the connect timeout and the delayed
     * rediscovery retries; calling removeCallbacks(connectTimeout) on it is how a connection or a
     * completed bond cancels the timeout, and disconnect clears all of them.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Accumulates decoded notification text across packets; both disconnect paths call reset() on
     * it.
     */
    private val lineBuffer = LineBuffer()

    private var connectingAddr: String? = null   // 正在连接的地址（配对结果回调区分用）
    private var notifyReady = false
    private var settled = false                  // 终局：已连好或已失败(true)
    /**
     * Shared by both retry branches in onServicesDiscovered, so a session gets at most three
     * delayed rediscoveries in total; only a new connect or connectByAddress resets it to 0.
     */
    private var serviceRetry = 0

    // 配对状态变化：已配对→自动继续连接；配对失败→报错
    private val bondReceiver = object : BroadcastReceiver() {
        // Only bond changes for the device being connected matter. BOND_BONDING is ignored,
        // BOND_BONDED cancels the connect timeout and rediscovers services after 300 ms, and
        // BOND_NONE ends the attempt through fail.
        override fun onReceive(c: Context?, intent: Intent?) {
            if (intent?.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
            val dev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            val st = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
            // connectingAddr is set in connectGatt, so events from other devices are dropped, and
            // so are all events while it is null.
            if (dev.address != connectingAddr) return
            when (st) {
                BluetoothDevice.BOND_BONDED -> {
                    handler.removeCallbacks(connectTimeout)
                    listener?.onState(ConnState(false, "配对成功，正在建立串口…"))
                    handler.postDelayed({ runCatching { gatt?.discoverServices() } }, 300)
                }
                BluetoothDevice.BOND_NONE -> fail("配对失败或被取消。请在系统蓝牙中手动“取消配对”micro:bit 后重试，或确认 PIN 输入正确")
            }
        }
    }

    private val scanCallback = object : ScanCallback() {
        // Scans run without filters, so every advertisement arrives here. The advertised name is
        // preferred over the cached device name, and the first name that isMicrobit accepts stops
        // the scan and connects directly with autoConnect false; results still queued after the
        // scan has stopped (scanner null) are ignored.
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            val dev = result?.device ?: return
            val name = result.scanRecord?.deviceName ?: dev.name ?: ""
            if (scanner != null && isMicrobit(name)) {
                stopScan()
                connectGatt(dev, autoConnect = false)
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            runCatching {
                // Once the link is up, the timeout is cancelled and the MTU request is issued
                // before discovery; a thrown requestMtu is swallowed so that discovery still
                // starts.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    this@BleConnection.gatt = g
                    handler.removeCallbacks(connectTimeout)
                    runCatching { g.requestMtu(247) }   // 提大 MTU 减少分包
                    g.discoverServices()
                } else {
                    // 一旦断开都通知界面：未连好时走 fail，已连好时上报「已断开」
                    val hadConnected = settled
                    if (!settled) fail("与 micro:bit 的连接已断开")
                    settled = false
                    notifyReady = false
                    lineBuffer.reset()
                    runCatching { g.close() }
                    gatt = null
                    if (hadConnected) {
                        runCatching { listener?.onState(ConnState(false, "与 micro:bit 的连接已断开")) }
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            runCatching {
                // On success findChars picks the characteristic pair. If either one is missing, it
                // rediscovers after 500 ms while serviceRetry is below 3: counts 0, 1 and 2 give
                // three retries, and the fourth miss fails.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    findChars(g)
                    if (rxChar != null && txChar != null) {
                        enableNotify(g)
                    } else if (serviceRetry < 3) {
                        // 串口服务可能还没就绪，稍等重试
                        serviceRetry++
                        listener?.onState(ConnState(false, "串口服务未就绪，重试中…"))
                        handler.postDelayed({ runCatching { g.discoverServices() } }, 500)
                    } else {
                        fail("未找到串口服务。多半是 micro:bit 还没刷 MicroPython 固件——请打开 App「帮助 / 固件与帮助」复制脚本，用 Mu 编辑器刷入后再连")
                    }
                } else {
                    // 发现失败：还没配对就先引导配对，已配对则重试
                    val dev = g.device
                    // A failed discovery on an unbonded device starts pairing, and the result
                    // arrives through bondReceiver, which resumes discovery on BOND_BONDED or
                    // fails on BOND_NONE.
                    if (dev.bondState != BluetoothDevice.BOND_BONDED) {
                        listener?.onState(ConnState(false, "需要配对：请在系统弹窗输入 micro:bit LED 上显示的 6 位 PIN 码"))
                        // 触发系统配对
                        runCatching { dev.createBond() }
                    } else if (serviceRetry < 3) {
                        serviceRetry++
                        handler.postDelayed({ runCatching { g.discoverServices() } }, 600)
                    } else {
                        fail("服务发现失败。请在系统蓝牙「取消配对」micro:bit 后重试，并确保已刷 MicroPython 固件")
                    }
                }
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            // Only notifications from the chosen TX characteristic are read. Each packet is
            // decoded as UTF-8 on its own, and every line lineBuffer.append returns is passed to
            // onData.
            if (ch.uuid != txChar?.uuid) return
            val bytes = ch.value ?: return
            val text = String(bytes, Charsets.UTF_8)
            runCatching { for (line in lineBuffer.append(text)) listener?.onData(line) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) { }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Acknowledges the CCC write queued by enableNotify. The first acknowledgement settles
            // the session, reports connected and sends the BOOT handshake whatever the status;
            // only notifyReady records whether the write succeeded.
            if (descriptor.uuid == CCC && descriptor.characteristic?.uuid == txChar?.uuid) {
                notifyReady = (status == BluetoothGatt.GATT_SUCCESS)
                if (!settled) {
                    settled = true
                    runCatching { listener?.onState(ConnState(true, "已连接（蓝牙）")) }
                    // 连上后先发一次 BOOT 握手
                    runCatching { send("BOOT\n") }
                }
            }
        }
    }

    /**
     * Each attempt resets settled, the retry count, the target address and the characteristic pair
     * before prepare. A bonded device whose name passes isMicrobit wins over scanning; if there are
     * several, the first in the bonded set is used, with autoConnect true.
     */
    override fun connect(context: Context, listener: MicrobitConnection.Listener) {
        this.ctx = context.applicationContext
        this.listener = listener
        settled = false
        serviceRetry = 0
        connectingAddr = null
        rxChar = null; txChar = null

        if (!prepare(context)) return   // prepare 已回调 fail

        val bonded = runCatching { adapter?.bondedDevices?.filter { isMicrobit(it.name) } }.getOrNull()
        if (!bonded.isNullOrEmpty()) {
            listener.onState(ConnState(false, "已配对设备「${bonded.first().name ?: "micro:bit"}」连接中…"))
            connectGatt(bonded.first(), autoConnect = true); return
        }

        listener.onState(ConnState(false, "扫描 micro:bit 中…（也可从已配对列表手动选择）"))
        startScan()
    }

    /** 按地址连接指定的蓝牙设备 */
    fun connectByAddress(context: Context, address: String, listener: MicrobitConnection.Listener) {
        // Same reset and prepare as connect, but with no name check and no scan. An exception from
        // getRemoteDevice, such as one for a malformed address, becomes a fail message.
        this.ctx = context.applicationContext
        this.listener = listener
        settled = false; serviceRetry = 0; connectingAddr = null; rxChar = null; txChar = null
        if (!prepare(context)) return
        val dev = runCatching { adapter?.getRemoteDevice(address) }.getOrNull()
        if (dev == null) { fail("找不到该蓝牙设备（$address）"); return }
        listener.onState(ConnState(false, "正在连接所选设备…"))
        connectGatt(dev, autoConnect = true)
    }

    /**
     * Checks that an adapter exists, that it is on and, on Android 12 and later, that
     * BLUETOOTH_CONNECT is granted, reporting the first missing one through fail. Only after that
     * does it register bondReceiver on the application context, swallowing any registration error.
     */
    private fun prepare(context: Context): Boolean {
        adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (adapter == null) { fail("设备不支持蓝牙"); return false }
        if (!adapter!!.isEnabled) { fail("请先开启手机蓝牙"); return false }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            fail("缺少蓝牙连接权限，请在系统设置中授予「附近的设备」权限"); return false
        }
        runCatching {
            ContextCompat.registerReceiver(context.applicationContext, bondReceiver,
                IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        return true
    }

    private fun startScan() {
        // adapter 已在 prepare() 里赋值（connect/connectByAddress 都先调 prepare）
        val sc = adapter?.bluetoothLeScanner
        if (sc == null) { fail("无法启动蓝牙扫描"); return }
        scanner = sc
        // Uses low-latency mode with an empty filter list; matching is done by name in
        // scanCallback.
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner?.startScan(emptyList<ScanFilter>(), settings, scanCallback)
        // After 15 s, if the scan is still running (no board found) and the attempt has neither
        // succeeded nor failed, the scan stops and the bonded set is tried once before giving up.
        handler.postDelayed({
            if (!settled && scanner != null) {
                stopScan()
                // 回退：系统里已有 micro:bit 配对记录就直接连
                val bonded = runCatching { adapter?.bondedDevices?.filter { isMicrobit(it.name) } }.getOrNull()
                if (!bonded.isNullOrEmpty()) {
                    listener?.onState(ConnState(false, "扫描无果，改从已配对设备直连…"))
                    connectGatt(bonded.first(), autoConnect = true)
                } else {
                    fail("15 秒内未扫描到 micro:bit。已配对设备常被 Android 隐藏，请改用「从已配对设备选择」按钮直连；并确认 micro:bit 已刷 MicroPython 固件且在范围内")
                }
            }
        }, 15000)
    }

    /**
     * A null scanner plus runCatching make this a no-op when no scan is running, and disconnect
     * relies on that.
     */
    private fun stopScan() { runCatching { scanner?.stopScan(scanCallback) }; scanner = null }

    /**
     * Posted by connectGatt. It closes any half-open GATT before failing, and is cancelled by
     * STATE_CONNECTED, BOND_BONDED and disconnect.
     */
    private val connectTimeout = Runnable {
        if (!settled) { runCatching { gatt?.close() }; gatt = null
            fail("连接超时，micro:bit 未响应。请确认：①已上电且在范围内；②没被其他设备连接；③已刷 MicroPython 固件。也可在系统蓝牙「取消配对」后重试") }
    }

    private fun connectGatt(device: BluetoothDevice, autoConnect: Boolean) {
        // Recording the address first lets bondReceiver match pairing events and lets getAddress
        // report the target. Removing the timeout before posting it again keeps only one pending.
        connectingAddr = device.address
        listener?.onState(ConnState(false, "正在连接 micro:bit…"))
        handler.removeCallbacks(connectTimeout)
        handler.postDelayed(connectTimeout, 20000)
        runCatching {
            // TRANSPORT_LE requests a BLE link, and an exception from connectGatt becomes fail
            // with its message.
            gatt = device.connectGatt(ctx, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
        }.onFailure { fail("连接失败：${it.message}") }
    }

    private fun findChars(g: BluetoothGatt) {
        // 取不到服务列表时直接返回
        val services = runCatching { g.services }.getOrNull() ?: return
        for (svc in services) {
            val sid = svc.uuid
            if (sid == NUS_SERVICE) {
                rxChar = svc.getCharacteristic(NUS_RX); txChar = svc.getCharacteristic(NUS_TX)
            } else if (sid == MB_SERVICE) {
                rxChar = svc.getCharacteristic(MB_RX); txChar = svc.getCharacteristic(MB_TX)
            }
        }
    }

    private fun enableNotify(g: BluetoothGatt) {
        val tx = txChar
        if (tx == null) { fail("串口特征缺失"); return }
        // Notifications are enabled locally first, then the CCC descriptor is written so the board
        // starts sending; when that write is queued, completion continues in onDescriptorWrite.
        g.setCharacteristicNotification(tx, true)
        val desc = tx.getDescriptor(CCC)
        if (desc != null) {
            desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            val started = runCatching { g.writeDescriptor(desc) }.getOrDefault(false)
            if (started) return   // 等 onDescriptorWrite
        }
        // 没有 CCC 或写 CCC 失败：不阻塞，直接视为已连接，同样先发 BOOT 握手
        settled = true; notifyReady = true
        runCatching { listener?.onState(ConnState(true, "已连接（蓝牙）")) }
        runCatching { send("BOOT\n") }
    }

    override fun send(line: String): Boolean {
        // Writes are refused with false until settled. The RX write type follows the
        // characteristic's properties, and the result says whether the stack accepted the write,
        // not whether the board received it.
        val g = gatt ?: return false
        val ch = rxChar ?: return false
        if (!settled) return false   // 未就绪：丢弃，不抛异常
        return runCatching {
            // 优先 WRITE（有 RESPONSE）保证送达；不支持再退 NO_RESPONSE
            val hasResp = (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
            ch.writeType = if (hasResp) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                           else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            @Suppress("DEPRECATION") ch.value = line.toByteArray(Charsets.UTF_8)
            @Suppress("DEPRECATION") g.writeCharacteristic(ch)
        }.getOrDefault(false)
    }

    /**
     * Requires both settled and a GATT handle; fail drops the handle, so a failed attempt is not
     * connected.
     */
    override fun isConnected(): Boolean = settled && gatt != null
    override fun getAddress(): String? = connectingAddr

    override fun disconnect() {
        // wasConnected is captured before state is cleared, so only a settled session reports the
        // disconnect; the scan, every pending timer (scan window, timeout, rediscovery), receiver
        // and GATT are torn down regardless.
        val wasConnected = settled
        stopScan()
        handler.removeCallbacksAndMessages(null)
        runCatching { ctx?.unregisterReceiver(bondReceiver) }
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        gatt = null; rxChar = null; txChar = null
        settled = false; notifyReady = false; connectingAddr = null
        lineBuffer.reset()
        if (wasConnected) runCatching { listener?.onState(ConnState(false, "已断开连接")) }
    }

    private fun fail(msg: String) {
        // Reports at most one terminal message per attempt: the first call sets settled,
        // unregisters bondReceiver and closes the GATT, and later calls return at once until
        // settled is cleared again.
        if (settled) return
        settled = true   // 标记失败走完，防止断开回调再发一次
        runCatching { ctx?.unregisterReceiver(bondReceiver) }
        runCatching { gatt?.close() }; gatt = null
        listener?.onState(ConnState(false, msg))
    }

    companion object {
        private fun uuid(s: String) = UUID.fromString(s)
        private val NUS_SERVICE = uuid("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        private val NUS_RX = uuid("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        private val NUS_TX = uuid("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        private val MB_SERVICE = uuid("E95D93B0-251D-470A-A062-FA1922DFA9A8")
        private val MB_RX = uuid("E95D93B2-251D-470A-A062-FA1922DFA9A8")
        private val MB_TX = uuid("E95D93B1-251D-470A-A062-FA1922DFA9A8")
        private val CCC = uuid("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Strips colons, hyphens and spaces and uppercases before the substring test, so "BBC
         * micro:bit" becomes "BBCMICROBIT" and "Micro-Bit" becomes "MICROBIT", and both are
         * accepted; null or blank names are rejected.
         */
        private fun isMicrobit(name: String?): Boolean {
            if (name.isNullOrBlank()) return false
            val n = name.replace(":", "").replace("-", "").replace(" ", "").uppercase()
            return "MICROBIT" in n
        }

        /** 系统里已配对的蓝牙设备（S 及以上需 BLUETOOTH_CONNECT 权限）。
         *  没权限、没蓝牙或读取失败时返回空列表。 */
        fun bondedDevices(context: Context): List<BluetoothDevice> {
            // Unlike connect, this list is not filtered by isMicrobit, so every bonded device is
            // returned for the caller to choose from.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) return emptyList()
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                ?: return emptyList()
            if (!adapter.isEnabled) return emptyList()
            return runCatching { adapter.bondedDevices?.toList() ?: emptyList() }.getOrDefault(emptyList())
        }
    }
}
