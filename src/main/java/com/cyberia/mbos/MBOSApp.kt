/*
 * Runs process-wide setup once when the app starts. It applies night mode, initialises the app and
 * crash loggers, restores packet capture from preferences and logs a cold-start event with the
 * process id.
 */
package com.cyberia.mbos

import android.app.Application
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.CrashLog
import com.cyberia.mbos.util.DebugBus
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.ThemeManager

class MBOSApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ThemeManager.applyNightMode(this)
        AppLog.init(this)            // 尽早初始化记录器
        CrashLog.init(this)
        // 按偏好设置恢复抓包开关
        DebugBus.captureEnabled = Prefs.isPacketCapture(this)
        AppLog.event("冷启动", "进程 pid=${android.os.Process.myPid()} · 版本=4.2.7-dev")
    }
}
