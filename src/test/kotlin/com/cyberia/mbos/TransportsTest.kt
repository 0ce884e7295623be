/*
 * Tests BleConnection, UsbConnection and ConnectionHub against Robolectric's Bluetooth and USB
 * shadows, with the test playing the board's side. It bonds devices, offers GATT services, reports
 * connection, discovery and bond changes, notifies text, and registers USB devices. A single
 * listener records every state message and data line, and the assertions mostly read the last
 * state message. Timers such as scan and connect timeouts and AutoReconnect's backoff are driven
 * by advancing the main looper's clock. Because the hub and AutoReconnect are reached statically,
 * tearDown disconnects and cancels them after each test.
 */
package com.cyberia.mbos

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.cyberia.mbos.ble.BleConnection
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.ble.UsbConnection
import com.cyberia.mbos.util.AutoReconnect
import com.cyberia.mbos.util.Prefs
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** BLE and USB links under Robolectric's shadows (the board's side played here) and auto-reconnect. */
@RunWith(RobolectricTestRunner::class)
class TransportsTest {

    /**
     * The application context is used both for system services and for sending the broadcasts the
     * links listen to.
     */
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read on each access, so it always reaches the adapter the shadows are configured on.
     */
    private val adapter get() = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * State messages in arrival order; tests compare the last one or its prefix.
     */
    private val states = mutableListOf<String>()
    /**
     * Whole lines handed up after the link's line buffering, without the newline.
     */
    private val lines = mutableListOf<String>()
    private val listener = object : MicrobitConnection.Listener {
        override fun onData(data: String) { lines += data }
        override fun onState(state: ConnState) { states += state.message }
    }

    @Before fun setUp() {
        // Each test starts with Bluetooth on and the connect permission granted; tests that check
        // a refusal change these themselves.
        shadowOf(adapter).setEnabled(true)
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    }

    @After fun tearDown() {
        // The hub and AutoReconnect hold state beyond this test instance, so the link is dropped
        // and any pending reconnect cancelled before the next test.
        ConnectionHub.removeListener(listener)
        ConnectionHub.disconnect()
        AutoReconnect.cancel()
    }

    // ---------------------------------------------------------------- BLE

    @Test fun bleConnectsToBondedMicrobitAndCarriesLines() {
        // The advertised name is a micro:bit's, which lets the hub pick this bonded device.
        val dev = bonded("BBC micro:bit [tupot]")
        ConnectionHub.connect("ble", ctx, listener)
        val gatt = board(dev)

        assertTrue(ConnectionHub.isConnected())
        assertEquals("已连接（蓝牙）", states.last())
        // The first write on a new link is BOOT with a newline.
        assertEquals("BOOT\n", written(gatt))
        // send returns true once the write is handed to the link, and it becomes the latest bytes
        // written.
        assertTrue(ConnectionHub.send("SCROLL:hi\n"))
        assertEquals("SCROLL:hi\n", written(gatt))

        // 板子分两包发来，行缓冲拼成整行
        notify(gatt, "A:1|B:0\nINFO:MicroPy")
        // The line split across two notifications comes out whole, and the completed first line is
        // not repeated.
        notify(gatt, "thon x|MB-OS v4.0.0\n")
        assertEquals(listOf("A:1|B:0", "INFO:MicroPython x|MB-OS v4.0.0"), lines)

        // A disconnect from the board's side drops the hub's link and reports it.
        shadowOf(gatt).notifyDisconnection(dev.address)
        assertFalse(ConnectionHub.isConnected())
        assertEquals("与 micro:bit 的连接已断开", states.last())
    }

    @Test fun bleScansForBoardByNameAndTimesOutWhenItNeverAnswers() {
        // Used without the hub, so no reconnect starts when the scan or the connect fails.
        val link = BleConnection()   // 只看这条链路本身（不经自动重连）
        link.connect(ctx, listener)
        advance(10_000)
        link.disconnect()   // 扫描中途断开再重扫：上一轮的 15 秒计时不得截断这一轮
        link.connect(ctx, listener)
        // 20 s have passed since the first scan but only 10 s since this one, so a 15 s timer left
        // over from the first scan would already have ended it.
        advance(10_000)
        assertTrue(states.last().startsWith("扫描 micro:bit 中"))
        // Named "Micro-Bit", so the scan matches names beyond the bonded-device style.
        val dev = adapter.getRemoteDevice("C0:FF:EE:00:00:02").also { shadowOf(it).setName("Micro-Bit") }
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val found = scanner.scanCallbacks.single()
        found.onScanResult(1, ScanResult(dev, null, -50, 0L))
        // A second result queued before the scan stopped must not open a second GATT link.
        found.onScanResult(1, ScanResult(dev, null, -50, 0L))   // 停扫前已排队的第二条广播
        assertTrue(scanner.scanCallbacks.isEmpty())
        assertEquals(1, shadowOf(dev).bluetoothGatts.size)

        // The device never reports connection, so the connect attempt times out within these 20 s.
        advance(20_000)
        assertTrue(states.last().startsWith("连接超时"))
        link.disconnect()
    }

    @Test fun blePairsWhenDiscoveryFailsOnUnbondedBoard() {
        // Not bonded, so a failed service discovery is taken as a sign that pairing is needed.
        val dev = adapter.getRemoteDevice("C0:FF:EE:00:00:03")
        val gatt = awaitingPairing(dev)
        assertTrue(states.last().startsWith("需要配对"))

        // 用户在系统弹窗输入 PIN 后：配对成功广播 → 300 ms 后重新发现服务
        uart(gatt)
        shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED)
        ctx.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, dev)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        // Discovery is retried 300 ms after the bonded broadcast.
        advance(300)
        assertTrue(ConnectionHub.isConnected())
        assertEquals(dev.address, ConnectionHub.current?.getAddress())
    }

    @Test fun bleCancelledPairingClosesTheLink() {
        val dev = adapter.getRemoteDevice("C0:FF:EE:00:00:07")
        val gatt = awaitingPairing(dev)
        // BOND_NONE after the pairing request is treated as a cancelled pairing.
        ctx.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)   // 用户取消配对
            .putExtra(BluetoothDevice.EXTRA_DEVICE, dev)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE))
        idle()
        assertTrue(states.last().startsWith("配对失败"))
        assertFalse(ConnectionHub.isConnected())
        // The failed link also closes its GATT.
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test fun bleReconnectLooksForTheSerialServiceAnew() {
        val dev = adapter.getRemoteDevice("C0:FF:EE:00:00:08")
        val link = BleConnection()
        link.connectByAddress(ctx, dev.address, listener)
        // The first link completes, then the board drops it.
        shadowOf(board(dev)).notifyDisconnection(dev.address)   // 板子掉电
        link.connectByAddress(ctx, dev.address, listener)
        // The reconnect opens a new GATT object, and this one offers only an unrelated random
        // service.
        val gatt = shadowOf(dev).bluetoothGatts.last()   // 首次发现还没列出串口服务
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY))
        shadowOf(gatt).notifyConnection(dev.address)
        // The link looks at this new GATT's services, not the ones found on the earlier link, so
        // it reports the serial service as missing and keeps retrying.
        assertEquals("串口服务未就绪，重试中…", states.last())
        assertFalse(link.isConnected())
        link.disconnect()
    }

    @Test fun bleRefusesWithoutPermissionOrAdapterAndGivesUpScanning() {
        bonded("BBC micro:bit", "C0:FF:EE:00:00:04")
        bonded("Headset", "C0:FF:EE:00:00:05")
        // bondedDevices lists both devices, the headset included, whatever their names.
        assertEquals(2, BleConnection.bondedDevices(ctx).size)

        shadowOf(ctx).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        ConnectionHub.connect("ble", ctx, listener)
        assertTrue(states.last().startsWith("缺少蓝牙连接权限"))
        // Without the permission both connecting and listing bonded devices are refused.
        assertTrue(BleConnection.bondedDevices(ctx).isEmpty())

        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(false)
        ConnectionHub.connect("ble", ctx, listener)
        assertEquals("请先开启手机蓝牙", states.last())

        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(emptySet())
        ConnectionHub.connect("ble", ctx, listener)
        // With nothing bonded the hub scans, and gives up after 15 s with no result.
        advance(15_000)
        assertTrue(states.last().startsWith("15 秒内未扫描到 micro:bit"))
    }

    // ---------------------------------------------------------------- USB

    @Test fun usbOpensBoardWithPermissionAndWritesLines() {
        // The shadow grants permission up front, so connecting needs no permission dialog.
        val dev = usbBoard(permitted = true)
        ConnectionHub.connect("usb", ctx, listener)
        assertTrue(ConnectionHub.isConnected())
        assertEquals("已连接（USB）", states.last())

        // "SCROLL:" is 7 bytes, the x's 150 and the newline 1, 158 in all, sent as 64 + 64 + 30
        // over the 64-byte bulk endpoint.
        val long = "SCROLL:" + "x".repeat(150) + "\n"   // 三块：64 + 64 + 30
        // The reader must start before the send so none of the bytes are missed.
        val wire = usbWire(long)
        assertTrue(ConnectionHub.send(long))
        assertEquals("BOOT\n$long", wire())

        // A detach broadcast for the board drops the link with its own message.
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, dev))
        idle()
        assertFalse(ConnectionHub.isConnected())
        assertEquals("micro:bit 已断开连接（USB 拔出）", states.last())

        // Connecting again finds the still-registered device; a user disconnect then gives a
        // different message from the unplug.
        ConnectionHub.connect("usb", ctx, listener)   // 重新插上，再由用户断开
        ConnectionHub.disconnect()
        assertEquals("已断开连接", states.last())
    }

    @Test fun usbAsksPermissionAndReportsRefusal() {
        ConnectionHub.connect("usb", ctx, listener)
        // No USB device is registered yet.
        assertTrue(states.last().startsWith("未找到 micro:bit"))

        val dev = usbBoard(permitted = false)
        ConnectionHub.connect("usb", ctx, listener)
        assertEquals("请求 USB 权限…", states.last())
        // 系统要往回包里填设备与授权结果，所以 PendingIntent 必须可变
        assertNotNull(PendingIntent.getBroadcast(ctx, 0, Intent("com.cyberia.mbos.USB_PERMISSION").setPackage(ctx.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))
        val reply = Intent("com.cyberia.mbos.USB_PERMISSION").setPackage(ctx.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, dev)
        // The system's reply carries the device and a refusal.
        ctx.sendBroadcast(Intent(reply).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        idle()
        assertEquals("USB 权限被拒绝", states.last())
        assertFalse(ConnectionHub.isConnected())
    }

    @Test fun usbReadFailuresAreClassifiedBeforeDropping() {
        // 设备消失类（-19 等）连续 2 次即断；其他错误 20 次才断；读到数据或空闲清零
        assertFalse(UsbConnection.evaluateRead(-19, 0).disconnected)
        assertTrue(UsbConnection.evaluateRead(-19, 1).disconnected)
        assertFalse(UsbConnection.evaluateRead(-1, 18).disconnected)
        // Other errors drop the link on the 20th in a row: a streak of 19 before it.
        assertTrue(UsbConnection.evaluateRead(-1, 19).disconnected)
        assertEquals(0, UsbConnection.evaluateRead(-110, 7).failStreak)
        assertEquals(0, UsbConnection.evaluateRead(12, 7).failStreak)
    }

    // ---------------------------------------------------------------- auto-reconnect

    @Test fun consoleShowsDropAndReconnectsOnBackoff() {
        val console = ConsoleTestSupport.console().get()
        // Drops the simulator link, so AutoReconnect schedules its first attempt.
        ConnectionHub.debugSimulateDrop()
        idle()
        val status = console.findViewById<TextView>(R.id.tvAutoReconnect)
        val drawer = console.findViewById<TextView>(R.id.tvDrawerState)
        // The first attempt waits 1 s and is counted out of 10.
        assertEquals("连接掉线，1 秒后自动重连（第 1/10 次）", status.text.toString())
        assertEquals(console.getString(R.string.drawer_state_reconnecting), drawer.text.toString())
        assertFalse(ConnectionHub.isConnected())

        // After the 1 s backoff the simulator link is back, and the status line is hidden again.
        advance(1_000)
        assertTrue(ConnectionHub.isConnected())
        assertEquals("sim", ConnectionHub.type())
        assertEquals(View.GONE, status.visibility)
        assertEquals(console.getString(R.string.drawer_state_connected), drawer.text.toString())
    }

    @Test fun reconnectGoesByAddressAndStopsOnUserDisconnectOrSwitchOff() {
        val dev = adapter.getRemoteDevice("C0:FF:EE:00:00:06")
        // Connecting by address is what lets the reconnect target this same device.
        ConnectionHub.connectByAddress(dev.address, ctx, listener)
        val first = ConnectionHub.current
        // board completes the first link; the disconnect that follows starts the reconnect.
        shadowOf(board(dev)).notifyDisconnection(dev.address)   // 板子掉电
        advance(1_000)
        // The reconnect makes a new link object for the same address.
        assertNotSame(first, ConnectionHub.current)
        assertEquals(dev.address, ConnectionHub.current?.getAddress())
        // board picks the newest GATT, the one opened by the reconnect, and completes it.
        val gatt = board(dev)
        assertTrue(ConnectionHub.isConnected())

        // 用户断开：等待中的重连被撤掉
        shadowOf(gatt).notifyDisconnection(dev.address)
        assertEquals(AutoReconnect.Phase.WAITING, AutoReconnect.status().phase)
        ConnectionHub.disconnect()
        // 5 s is past the backoff, yet no link returns.
        advance(5_000)
        assertNull(ConnectionHub.current)
        assertEquals(AutoReconnect.Phase.IDLE, AutoReconnect.status().phase)

        // 开关关闭：掉线后不再重连
        Prefs.setAutoReconnect(ctx, false)
        ConnectionHub.connectSimulator(ctx, listener)
        ConnectionHub.debugSimulateDrop()
        advance(5_000)
        assertFalse(ConnectionHub.isConnected())
        assertEquals("", AutoReconnect.status().humanText())
    }

    @Test fun tenFailedReconnectsGiveUp() {
        val dev = bonded("BBC micro:bit")
        // The bonded board never reports connection, so each attempt ends in its 20 s timeout.
        ConnectionHub.connect("ble", ctx, listener)   // 板子一直不应答：每次 20 s 超时
        // 600 s covers all attempts with their timeouts and backoffs.
        advance(600_000)
        assertEquals(AutoReconnect.Phase.GAVE_UP, AutoReconnect.status().phase)
        assertEquals("自动重连失败（已试 10 次），请手动重新连接", AutoReconnect.status().humanText())
        // One GATT from the first connect plus one per reconnect attempt.
        assertEquals(1 + AutoReconnect.MAX_ATTEMPTS, shadowOf(dev).bluetoothGatts.size)
    }

    // ---------------------------------------------------------------- the board's side

    private fun bonded(name: String, address: String = "C0:FF:EE:00:00:01"): BluetoothDevice {
        val dev = adapter.getRemoteDevice(address)
        shadowOf(dev).setName(name)
        // Appends to the current bonded set, so several calls bond several devices.
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices.orEmpty() + dev)
        return dev
    }

    /** The board accepts the link that the app opened last: UART service, notifications on TX. */
    /** Links the hub to an unbonded [dev] whose first service discovery fails, so it asks for pairing. */
    private fun awaitingPairing(dev: BluetoothDevice): BluetoothGatt {
        // Records the test's listener with the hub, just as the hub connects do.
        ConnectionHub.connectByAddress(dev.address, ctx, listener)
        val gatt = shadowOf(dev).bluetoothGatts.single()
        shadowOf(gatt).notifyConnection(dev.address)
        // Discovery is reported as failed without any service offered.
        shadowOf(gatt).gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE)
        return gatt
    }

    private fun board(dev: BluetoothDevice): BluetoothGatt {
        // The newest GATT is used, since each reconnect opens another one for the same device.
        val gatt = shadowOf(dev).bluetoothGatts.last()
        // The service must be in place before connection is reported, so that discovery finds it.
        uart(gatt)
        shadowOf(gatt).notifyConnection(dev.address)
        return gatt
    }

    private fun uart(gatt: BluetoothGatt) {
        // Service uuid(1) holds RX, uuid(2), which the app writes to, and TX, uuid(3), which
        // notifies.
        val svc = BluetoothGattService(uuid(1), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rx = BluetoothGattCharacteristic(uuid(2), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val tx = BluetoothGattCharacteristic(uuid(3), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // The app enables TX notifications by writing this descriptor.
        tx.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
        svc.addCharacteristic(rx)
        svc.addCharacteristic(tx)
        shadowOf(gatt).addDiscoverableService(svc)
        // Lets the app's request to enable notifications on TX succeed in the shadow.
        shadowOf(gatt).allowCharacteristicNotification(tx)
    }

    /** The board notifies [text] on its TX characteristic. */
    private fun notify(gatt: BluetoothGatt, text: String) {
        val tx = gatt.getService(uuid(1)).getCharacteristic(uuid(3))
        val bytes = text.toByteArray()
        // The value is set on the characteristic as well as passed in the callback, so code
        // reading either one gets the text.
        @Suppress("DEPRECATION") tx.value = bytes
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, tx, bytes)
    }

    /**
     * Only the latest write is kept, so each check sees the most recent send.
     */
    private fun written(gatt: BluetoothGatt) = String(shadowOf(gatt).latestWrittenBytes)

    private fun usbBoard(permitted: Boolean): UsbDevice {
        // A communication interface plus a data interface carrying two 64-byte bulk endpoints; the
        // 64 bytes set the chunk size for USB writes.
        val comm = UsbInterface(0, 0, "CDC", UsbConstants.USB_CLASS_COMM, 2, 1)
        val data = UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val cfg = UsbConfiguration(1, "", 0x80, 250).apply { setInterfaces(arrayOf(comm, data)) }
        val dev = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0D28, 0x0204, 0, 0, 0, "ARM", "BBC micro:bit CMSIS-DAP",
            "1.0", arrayOf(cfg), "9904", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "9904" })
        // The permitted flag decides whether connecting opens the device at once or first asks for
        // permission.
        shadowOf(ctx.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(dev, permitted)
        return dev
    }

    /**
     * Starts reading what the board receives over USB; the returned call waits until [last] has
     * arrived and gives all of it. The shadow pipes every bulkTransfer to one stream, the link's
     * empty reads included (as NUL bytes), so those are dropped here.
     */
    private fun usbWire(last: String): () -> String {
        // Read by reflection from the hub's current link, so this must run after the USB connect.
        val conn = ReflectionHelpers.getField<UsbDeviceConnection>(ConnectionHub.current, "connection")
        val input = shadowOf(conn).outgoingDataStream
        val got = StringBuilder()
        val reader = Thread {
            val buf = ByteArray(1024)
            while (!got.endsWith(last)) {
                val n = input.read(buf)
                if (n < 0) break
                // Dropping NUL bytes also removes any NUL that was really sent, which the lines in
                // these tests do not contain.
                for (i in 0 until n) if (buf[i] != 0.toByte()) got.append(buf[i].toInt().toChar())
            }
        }
        reader.start()
        // The join is bounded at 5 s, so a missing tail returns what has arrived instead of
        // hanging.
        return { reader.join(5_000); got.toString() }
    }

    /**
     * n is 1 for the service, 2 for RX and 3 for TX.
     */
    private fun uuid(n: Int) = UUID.fromString("6E40000$n-B5A3-F393-E0A9-E50E24DCCA9E")

    /**
     * Runs the main looper's tasks that are due now, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the main looper's clock ahead by ms and runs every task that falls due, timers
     * included.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private companion object {
        // The descriptor put on TX so that notifications can be switched on.
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
