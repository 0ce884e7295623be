/*
 * Runs a foreground service that keeps a floating debug window on screen and turns the window's
 * button actions into activity launches, toasts, a share sheet or a deliberate crash. onCreate
 * records the live instance and ensures the notification channel exists. onStartCommand either
 * stops on the stop action, or promotes the service to the foreground and builds the window with a
 * themed context and the callbacks object. The notification's stop button and the companion's
 * start and stop all send intents into onStartCommand. isRunning reads the instance that onCreate
 * sets and onDestroy clears.
 */
package com.cyberia.mbos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.cyberia.mbos.util.AppLog
import java.io.File

/**
 * 调试控制台前台服务：在屏幕顶层显示调试浮窗（[DebugFloatingWindow]），
 * 可打开开发者页、分享问题报告、触发强制崩溃。有常驻通知，可随时停止。
 */
class DebugConsoleService : Service() {

    /**
     * Main-looper handler used only for the delayed crash; onDestroy empties its queue, so
     * stopping within 1.5 s cancels a pending crash.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when window creation failed or after onDestroy.
     */
    private var win: DebugFloatingWindow? = null

    private val callbacks = object : DebugFloatingWindow.Callbacks {
        override fun onOpenDevPage() {
            try {
                // A service has no task of its own, so the activity launch needs
                // FLAG_ACTIVITY_NEW_TASK; failures are logged and not rethrown.
                startActivity(
                    Intent(this@DebugConsoleService, DeveloperActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (t: Throwable) { AppLog.e("DebugConsole", "打开开发者页失败", t) }
        }
        override fun onForceCrash() {
            AppLog.e("DebugConsole", "开发者触发强制崩溃（演练崩溃日志链路）")
            Toast.makeText(this@DebugConsoleService, "1.5 秒后强制崩溃…", Toast.LENGTH_SHORT).show()
            // The exception is thrown from a main-looper callback, so nothing here catches it and
            // the process crashes; the 1500 ms delay lets the toast appear first.
            handler.postDelayed({ throw RuntimeException("DebugConsole 强制崩溃（开发者演练）") }, 1500)
        }
        override fun onStopService() { stopSelf() }
        override fun onToast(msg: String) {
            Toast.makeText(this@DebugConsoleService, msg, Toast.LENGTH_SHORT).show()
        }
        override fun onShare(path: String) { shareReport(path) }
    }

    /**
     * The instance is set before anything else, so isRunning is true from creation; the channel
     * must exist before buildNotif uses it.
     */
    override fun onCreate() { super.onCreate(); instance = this; createChannel() }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action comes from the notification button or stop(); it stops without ever
        // showing the window.
        if (intent?.action == ACTION_STOP) { stopSelf(); return START_NOT_STICKY }
        // 前台通知；类型授权失败时降级为非前台运行。
        try {
            // On API 34 and later, startForeground takes an explicit service type, here DATA_SYNC;
            // older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, buildNotif(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else startForeground(NOTIF_ID, buildNotif())
        } catch (se: SecurityException) {
            AppLog.e("DebugConsole", "前台服务类型授权失败，降级为非前台运行", se)
        }
        // Wrapping the service in the app theme lets the window's views resolve theme attributes.
        val themedCtx = ContextThemeWrapper(this, R.style.Theme_MBOS)
        // Errors from constructing or showing the window are logged and leave win null instead of
        // failing the start command.
        // A repeated start keeps the window already shown, so onDestroy has only one to remove.
        win = win ?: runCatching { DebugFloatingWindow(themedCtx, callbacks).apply { show() } }
            .onFailure { AppLog.e("DebugConsole", "悬浮窗创建失败（服务继续运行）", it) }
            .getOrNull()
        if (win != null) {
            AppLog.event("调试控制台", "悬浮窗已启动")
        } else if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "需要悬浮窗权限：设置 → 应用 → 显示在其他应用上层", Toast.LENGTH_LONG).show()
        }
        // START_STICKY lets the system recreate the service after a kill, calling onStartCommand
        // with a null intent, which takes the normal start path.
        return START_STICKY
    }

    private fun createChannel() {
        // Notification channels exist only from API 26; on older versions the builder's low
        // priority applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Creation is skipped when the channel already exists, so repeated service creation
            // leaves it as it is.
            if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(CHANNEL_ID, getString(R.string.debug_console_notif_channel),
                    NotificationManager.IMPORTANCE_LOW)
                ch.description = getString(R.string.debug_console_notif_channel)
                ch.setShowBadge(false)
                mgr.createNotificationChannel(ch)
            }
        }
    }

    private fun buildNotif(): Notification {
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds;
        // FLAG_IMMUTABLE stops the receiver from altering the intent.
        val stopPi = PendingIntent.getService(this, 1,
            Intent(this, DebugConsoleService::class.java).apply { action = ACTION_STOP },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.debug_console_notif_title))
            .setContentText(getString(R.string.debug_console_notif_text))
            .setSmallIcon(R.drawable.ic_pointer)
            .setOngoing(true)
            .addAction(0, getString(R.string.debug_console_stop), stopPi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun shareReport(path: String) {
        val file = File(path)
        // A missing file is reported by a toast showing the path, before any URI is built.
        if (!file.exists()) {
            Toast.makeText(this, "文件不存在：$path", Toast.LENGTH_SHORT).show(); return
        }
        runCatching {
            // The authority is the package name plus ".fileprovider"; if no provider matches,
            // getUriForFile throws and the failure branch logs and toasts.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"; putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "灵逸 MB 问题上报")
                // The read grant lets the chosen app open the content URI; NEW_TASK is needed
                // because the launch comes from a service.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The chooser is also started from the service context, so it needs its own NEW_TASK
            // flag.
            startActivity(Intent.createChooser(send, "分享问题报告").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { AppLog.e("DebugConsole", "分享报告失败", it); Toast.makeText(this, "分享失败：${it.message}", Toast.LENGTH_SHORT).show() }
    }

    override fun onDestroy() {
        // The window is hidden and the queued crash dropped before the instance is cleared, so
        // isRunning turns false only after cleanup.
        win?.hide(); win = null; handler.removeCallbacksAndMessages(null)
        instance = null; AppLog.event("调试控制台", "服务已停止"); super.onDestroy()
    }
    /**
     * Only started, never bound, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_ID = "debug_console_channel"
        const val NOTIF_ID = 1004
        private const val ACTION_STOP = "com.cyberia.mbos.debugconsole.STOP"
        /**
         * The only state isRunning reads.
         */
        private var instance: DebugConsoleService? = null

        fun isRunning() = instance != null

        /** 启动调试控制台前台服务。 */
        fun start(ctx: Context) {
            val i = Intent(ctx, DebugConsoleService::class.java)
            // Errors from the start call are logged and swallowed, so the caller never sees them.
            runCatching { ContextCompat.startForegroundService(ctx, i) }
                .onFailure { AppLog.e("DebugConsole", "启动调试控制台失败", it) }
        }

        /** 对外暴露的停止入口。 */
        fun stop(ctx: Context) {
            // Stopping goes through ACTION_STOP in onStartCommand; if the service is not running,
            // it is created only to stop at once, and any exception is discarded.
            runCatching { ctx.startService(Intent(ctx, DebugConsoleService::class.java).apply { action = ACTION_STOP }) }
        }
    }
}
