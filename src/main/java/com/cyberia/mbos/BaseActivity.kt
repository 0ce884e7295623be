/*
 * Gives every screen a shared lifecycle. onCreate applies the theme before super, records the
 * theme epoch, sets window animations, logs entry, and may keep the screen on. onResume publishes
 * the page through ActivityTopHolder, recreates it if the theme epoch changed since creation, and
 * starts a main-looper heartbeat that beats AnrWatchdog each second while the watchdog is enabled.
 * onPause stops the heartbeat and clears the holder only if it still points at this page.
 */
package com.cyberia.mbos

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import com.cyberia.mbos.util.ActionTrail
import com.cyberia.mbos.util.ActivityTopHolder
import com.cyberia.mbos.util.AnrWatchdog
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.ThemeManager

/**
 * 体验优化基类：统一应用过渡动画、跟随外观设置刷新、挂载 ANR 看门狗。
 *
 * - 转场：按动画开关设置窗口过渡动画
 * - 换肤：外观设置变更后在 onResume 自动 recreate，所有页面即时生效
 * - ANR：前台时 1 秒心跳喂看门狗，与全局开关绑定（见 [AnrWatchdog]）
 * - 前台当前页经 [ActivityTopHolder] 暴露
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Read just after super.onCreate. onResume compares it with the current value, so an
     * appearance change made while this page was in the background triggers a recreate.
     */
    private var themeEpochAtCreate = 0L

    private val heartbeatHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms, so it runs until removeCallbacks in onResume or onPause stops
     * it.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            AnrWatchdog.beat()
            heartbeatHandler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 主题须先于 super 应用
        ThemeManager.applyTheme(this)
        super.onCreate(savedInstanceState)
        themeEpochAtCreate = Prefs.getThemeEpoch(this)
        applyWindowAnimations()
        AppLog.event("页面创建", javaClass.simpleName)
        ActionTrail.record("进入页面", javaClass.simpleName)
        // 屏幕常亮：按全局开关保持窗口常亮
        runCatching {
            if (ThemeManager.isKeepScreenOn(this)) {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }.onFailure { AppLog.e("BaseActivity", "屏幕常亮设置失败（${javaClass.simpleName}）", it) }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 诊断旁路：异常隔离、不影响正常事件传递
        runCatching { ActionTrail.captureTouch(this, ev) }
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        ActivityTopHolder.top = this
        // 外观设置变更后重建页面
        if (Prefs.getThemeEpoch(this) != themeEpochAtCreate) recreate()
        // Removing before posting keeps a single chain of beats even when onResume runs again
        // without an onPause in between.
        heartbeatHandler.removeCallbacks(heartbeat)
        if (AnrWatchdog.isEnabled(this)) heartbeatHandler.post(heartbeat)
    }

    override fun onPause() {
        super.onPause()
        heartbeatHandler.removeCallbacks(heartbeat)
        // The identity check means a page that has already set itself as top is not cleared when
        // this page pauses after it.
        if (ActivityTopHolder.top === this) ActivityTopHolder.top = null
    }

    /** 子类在布局就绪后可主动调用以重新应用转场 */
    protected fun applyWindowAnimations() {
        runCatching {
            window.setWindowAnimations(
                if (Prefs.isAnimationEnabled(this)) R.style.WindowAnimation_MBOS
                else R.style.WindowAnimation_MBOS_None
            )
        }.onFailure { AppLog.w("BaseActivity", "窗口转场动画应用失败", it) }
    }
}
