/*
 * Runs a foreground service that turns MOUSE lines from the shared BLE hub into pointer gestures
 * on the accessibility service, with a persistent notification and an optional floating control
 * window. ConnectionHub reports connection changes and data lines to the listener. A new
 * connection arms mouse streaming on the device. Each data line is parsed and fed to the engine,
 * and the engine's actions are replayed on the accessibility service. A watchdog on the
 * main-thread handler recenters the pointer when data stops arriving. onStartCommand registers the
 * listener and watchdog, and onDestroy undoes this in the same order.
 */
package com.cyberia.mbos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.ui.MouseEngine
import com.cyberia.mbos.ui.Protocol
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.Prefs

/**
 * 指针模式前台服务。
 *
 * 订阅 [ConnectionHub] 的 MOUSE 数据，经 [MouseEngine] 转成 [PointerAccessibilityService] 的指针操作；
 * 通过常驻通知保持前台运行，并显示悬浮控制窗（停止 / 归中 / 灵敏度调节 / 连接状态）。
 */
class PointerService : Service() {

    /**
     * The profile is passed as a lambda rather than a value, so it is read from Prefs each time
     * the engine invokes it.
     */
    private val engine = MouseEngine { Prefs.getPointerProfile(this) }
    /**
     * Bound to the main looper, so the watchdog always runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var connected = false
    private var mouseArmed = false
    private var mouseDataSeen = false // 本次武装后是否已收到过位移数据
    private var armedAt = 0L
    private var lastDataAt = 0L // 最近一次收到指针数据的时刻，看门狗据此判断断流
    private var accessibilityMissing = false
    private var floatWin: FloatingPointerWindow? = null

    private val listener = object : MicrobitConnection.Listener {
        override fun onState(state: ConnState) {
            // Only edges act. A false-to-true change arms the mouse, true-to-false disarms it, and
            // a repeated connected state just re-shows the cursor and window status.
            val was = connected
            connected = state.connected
            if (connected && !was) {
                armMouse()
                floatWin?.setConnected(true)
            } else if (!connected && was) {
                mouseArmed = false
                // Wrapped in runCatching so that a failing send on a dropped link does not skip
                // hiding the cursor or updating the window.
                runCatching { ConnectionHub.send(Protocol.mouseOff()) }
                PointerAccessibilityService.current()?.setCursorVisible(false)
                floatWin?.setConnected(false)
            } else if (connected) {
                // 仍处于连接状态：确保光标可见
                PointerAccessibilityService.current()?.setCursorVisible(true)
                floatWin?.setConnected(true)
            }
            updateNotif()
        }

        override fun onData(data: String) {
            if (data.startsWith("INFO:")) return // INFO 应答不参与指针处理
            if (!data.startsWith("MOUSE:")) return
            // Example: "MOUSE: 3,-2,1,0" is stripped to "3,-2,1,0" and split into four fields,
            // giving dx=3, dy=-2, lb=true, rb=false. A field that does not parse as an integer
            // becomes 0, and fields after the fourth are ignored.
            val body = data.removePrefix("MOUSE:").trim().split(",")
            if (body.size < 4) return
            val dx = body[0].toIntOrNull() ?: 0
            val dy = body[1].toIntOrNull() ?: 0
            // A button counts as pressed only when its trimmed field is exactly "1".
            val lb = body[2].trim() == "1"
            val rb = body[3].trim() == "1"

            val acc = PointerAccessibilityService.current()
            if (acc == null) {
                // 无障碍服务不可用：区分「已开启但仍在启动」与「未开启」两种提示，只提示一次；
                // 此时不把数据交给引擎处理。
                if (!accessibilityMissing) {
                    accessibilityMissing = true
                    val msg = if (PointerAccessibilityService.isEnabled(this@PointerService)) {
                        getString(R.string.pointer_accessibility_starting)
                    } else {
                        getString(R.string.pointer_accessibility_missing)
                    }
                    floatWin?.setWarn(msg)
                }
                return
            }
            // 无障碍服务已可用：清掉之前的提示
            if (accessibilityMissing) {
                accessibilityMissing = false
                floatWin?.setWarn(null)
            }
            // Reached only while the accessibility service is available, so lines dropped during
            // the warning state neither arm nor feed the watchdog.
            mouseDataSeen = true
            lastDataAt = SystemClock.uptimeMillis()
            // One sample can yield several actions, for example a move plus a finger change, and
            // they are applied in the order returned.
            for (action in engine.consume(dx, dy, lb, rb)) {
                when (action) {
                    is MouseEngine.Action.Move -> acc.moveBy(action.dx, action.dy)
                    is MouseEngine.Action.Tap -> acc.tap()
                    is MouseEngine.Action.DoubleTap -> acc.doubleTap()
                    is MouseEngine.Action.Finger -> acc.setFingerDown(action.down)
                }
            }
        }
    }

    /** 无障碍就绪回调：清掉浮窗提示，显示光标，已连接时重新武装指针。 */
    private val onAccessibilityReady: () -> Unit = {
        if (accessibilityMissing) {
            accessibilityMissing = false
            floatWin?.setWarn(null)
        }
        PointerAccessibilityService.current()?.setCursorVisible(true)
        if (ConnectionHub.isConnected()) armMouse()
    }

    // 看门狗：开启自动归中时，若收到过数据且超过 1.5s 没有新的 MOUSE 数据，视为断流并归中；每 500ms 检查一次。
    private val watchdog = object : Runnable {
        override fun run() {
            if (Prefs.isPointerAutoRecenter(this@PointerService)) {
                // Example: with lastDataAt=10000 and now=11600, the gap of 1600 exceeds 1500, so
                // the pointer recenters. Resetting lastDataAt means further recenters come only
                // after another 1.5s of silence. mouseDataSeen is cleared by armMouse, so nothing
                // happens before the first data after arming.
                val streamStalled = mouseDataSeen &&
                    SystemClock.uptimeMillis() - lastDataAt > 1500L
                if (streamStalled) {
                    PointerAccessibilityService.current()?.recenter()
                    lastDataAt = SystemClock.uptimeMillis()
                }
            }
            // Reposted regardless of the preference, so polling continues until onDestroy removes
            // the callback.
            handler.postDelayed(this, 500)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // onDestroy clears this hook only if it still holds this instance's lambda.
        PointerAccessibilityService.onConnected = onAccessibilityReady
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY keeps the system from recreating a service that was explicitly stopped.
        if (intent?.action == ACTION_STOP) { // 浮窗 / 通知的「停止」
            stopSelf()
            return START_NOT_STICKY
        }
        // 前台服务类型授权失败时降级为非前台运行
        try {
            // On API 34 and above, startForeground takes the connected-device service type as an
            // explicit argument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, buildNotif(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else {
                startForeground(NOTIF_ID, buildNotif())
            }
        } catch (se: SecurityException) {
            AppLog.e("Pointer", "前台服务类型授权失败，降级为非前台运行", se)
        }
        ConnectionHub.addListener(listener)
        // Read directly from the hub so that a link that is already up gets armed without waiting
        // for a state event.
        connected = ConnectionHub.isConnected()
        if (connected) armMouse()
        // 悬浮控制窗：创建失败时不建窗，指针主逻辑不受影响。
        floatWin = runCatching {
            FloatingPointerWindow(
                this,
                { stopSelf() },
                { PointerAccessibilityService.current()?.recenter() },
                { adjustSensitivity(-Prefs.SENS_STEP) },
                { adjustSensitivity(Prefs.SENS_STEP) },
            ).also { it.show() }
        }.getOrElse {
            AppLog.e("Pointer", "悬浮控制窗创建失败（不影响指针运行）", it)
            null
        }
        floatWin?.setConnected(connected)
        // 无障碍服务已可用时清掉提示
        if (PointerAccessibilityService.current() != null) {
            accessibilityMissing = false
            floatWin?.setWarn(null)
        }
        updateNotif()
        handler.post(watchdog)
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY
    }

    /** 请求设备信息并开启指针数据，重置状态与引擎。 */
    private fun armMouse() {
        // The INFO request is sent before enabling the stream. mouseDataSeen is cleared so the
        // watchdog waits for fresh data, and engine.reset drops any state left from the previous
        // stream.
        if (!ConnectionHub.isConnected()) return
        ConnectionHub.send(Protocol.info())
        ConnectionHub.send(Protocol.mouseOn())
        mouseArmed = true
        mouseDataSeen = false
        armedAt = SystemClock.uptimeMillis()
        engine.reset()
    }

    private fun adjustSensitivity(delta: Float) {
        // Reads the stored value, adds delta (±SENS_STEP from the window), and writes the sum
        // back. Any range limiting is left to Prefs.
        val cur = Prefs.getPointerSensitivity(this)
        Prefs.setPointerSensitivity(this, cur + delta)
        updateNotif()
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Created only once. Low importance and no badge keep the persistent notification
            // quiet.
            if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(CHANNEL_ID,
                    getString(R.string.pointer_notif_channel),
                    NotificationManager.IMPORTANCE_LOW)
                ch.description = getString(R.string.pointer_notif_channel_desc)
                ch.setShowBadge(false)
                mgr.createNotificationChannel(ch)
            }
        }
    }

    private fun buildNotif(): Notification {
        val open = Intent(this, PointerModeActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Request codes 0 and 1 keep the activity and stop PendingIntents distinct, so
        // FLAG_UPDATE_CURRENT on one does not overwrite the other.
        val pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // 停止按钮：向本服务发送 ACTION_STOP
        val stopIntent = Intent(this, PointerService::class.java).apply { action = ACTION_STOP }
        val stopPi = PendingIntent.getService(this, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.pointer_notif_title))
            .setContentText(getString(R.string.pointer_notif_text))
            .setSmallIcon(R.drawable.ic_pointer)
            .setContentIntent(pi)
            .setOngoing(true)
            .addAction(0, getString(R.string.pointer_float_stop), stopPi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotif() {
        // Posting again under NOTIF_ID replaces the existing foreground notification instead of
        // adding a second one.
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // notify() 可能抛异常，失败时忽略
        runCatching { mgr.notify(NOTIF_ID, buildNotif()) }
    }

    override fun onDestroy() {
        // The watchdog is removed first so it cannot recenter during teardown. The device is then
        // told to stop streaming before the listener is removed.
        handler.removeCallbacks(watchdog)
        runCatching { ConnectionHub.send(Protocol.mouseOff()) }
        ConnectionHub.removeListener(listener)
        floatWin?.hide()
        floatWin = null
        PointerAccessibilityService.current()?.setCursorVisible(false)
        // The lambda is compared by reference. If another instance has since installed its own
        // callback, that callback is left in place.
        if (PointerAccessibilityService.onConnected == onAccessibilityReady) PointerAccessibilityService.onConnected = null
        instance = null
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "pointer_channel"
        const val NOTIF_ID = 1003
        private const val ACTION_STOP = "com.cyberia.mbos.pointer.STOP"

        /**
         * Set in onCreate and cleared in onDestroy, so isRunning reports whether a service object
         * is alive in this process.
         */
        private var instance: PointerService? = null
        fun isRunning(): Boolean = instance != null
    }
}
