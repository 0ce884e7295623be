/*
 * Maps the stored theme mode and color preferences onto AppCompat night modes and theme overlays.
 * Both settings first go through normalizeMode or normalizeColor, so missing or unknown values
 * fall back to following the system and to M3. applyNightMode sets the process-wide default, while
 * applyTheme changes the theme of a single Activity. The remaining functions only pass reads
 * through to Prefs.
 */
package com.cyberia.mbos.util

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.color.DynamicColors
import com.cyberia.mbos.R

/**
 * 主题管理：AppCompat 日/夜模式与主题色切换，设置经 [Prefs] 读取。
 */
object ThemeManager {

    /** 3 档模式：跟随系统 / MODE_NIGHT_NO / MODE_NIGHT_YES */
    const val MODE_SYSTEM = "system"
    const val MODE_LIGHT = "light"
    const val MODE_DARK = "dark"

    /** 主题色：M3（默认）/ 手选色 / Android 12+ 动态取色 */
    const val COLOR_M3 = "m3"
    const val COLOR_FOREST = "forest"
    const val COLOR_INDIGO = "indigo"
    const val COLOR_GOLD = "gold"
    const val COLOR_ROSE = "rose"
    const val COLOR_TEAL = "teal"
    const val COLOR_DYNAMIC = "dynamic"

    /** 当前模式对应的 AppCompat night mode。 */
    fun nightMode(ctx: Context): Int {
        val mode = normalizeMode(Prefs.getThemeMode(ctx))
        return when (mode) {
            MODE_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            MODE_DARK -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
    }

    /**
     * 把用户选择写入 AppCompat 默认日/夜模式。
     */
    fun applyNightMode(ctx: Context) {
        AppCompatDelegate.setDefaultNightMode(nightMode(ctx))
    }

    /**
     * Anything other than light or dark, null included, becomes system.
     */
    fun normalizeMode(mode: String?): String =
        when (mode) {
            MODE_LIGHT, MODE_DARK -> mode
            else -> MODE_SYSTEM
        }

    /**
     * Null or unknown values become m3, so themeOverlayRes and applyTheme only ever see known
     * color names.
     */
    fun normalizeColor(color: String?): String =
        when (color) {
            COLOR_FOREST, COLOR_INDIGO, COLOR_M3, COLOR_GOLD,
            COLOR_ROSE, COLOR_TEAL, COLOR_DYNAMIC -> color
            else -> COLOR_M3
        }

    /**
     * 手选色映射到对应的 ThemeOverlay 样式；M3 与动态取色不叠加 overlay（返回 0）。
     */
    fun themeOverlayRes(color: String): Int =
        when (normalizeColor(color)) {
            COLOR_FOREST -> R.style.ThemeOverlay_MBOS_Forest
            COLOR_INDIGO -> R.style.ThemeOverlay_MBOS_Indigo
            COLOR_GOLD -> R.style.ThemeOverlay_MBOS_Gold
            COLOR_ROSE -> R.style.ThemeOverlay_MBOS_Rose
            COLOR_TEAL -> R.style.ThemeOverlay_MBOS_Teal
            else -> 0
        }

    /**
     * 动态取色是否可用：Android 12+（API 31）。
     */
    fun isDynamicColorAvailable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /**
     * 叠加所选主题色 overlay；选动态取色且可用时应用 DynamicColors。
     * 失败只记日志，不向上抛。
     */
    fun applyTheme(activity: Activity) {
        try {
            val color = normalizeColor(Prefs.getThemeColor(activity))
            // applyStyle with force set to true overrides attributes already in the theme; M3 and
            // dynamic map to 0 and skip this step.
            themeOverlayRes(color).let { if (it != 0) activity.theme.applyStyle(it, true) }
            if (color == COLOR_DYNAMIC && isDynamicColorAvailable()) {
                // Wrapped on its own so that a dynamic-color failure is logged only as a warning
                // and leaves the static colors in place, rather than going to the outer error log.
                runCatching { DynamicColors.applyToActivityIfAvailable(activity) }.onFailure { e ->
                    AppLog.w("ThemeManager", "动态取色失败，回退静态配色", e)
                }
            }
        } catch (e: Throwable) {
            // Throwable is caught, so errors from reading Prefs or applying the overlay are logged
            // here and never reach the caller.
            AppLog.e("ThemeManager", "主题应用失败（${activity.javaClass.simpleName}）", e)
        }
    }

    // --- 其它偏好读取 ---

    /** 读数刷新间隔（毫秒）。经 [Prefs]。 */
    fun readIntervalMs(ctx: Context): Long = Prefs.getReadIntervalMs(ctx)

    /** 屏幕常亮。经 [Prefs]。 */
    fun isKeepScreenOn(ctx: Context): Boolean = Prefs.isKeepScreenOn(ctx)

    /** 控制操作震动。经 [Prefs]。 */
    fun isHapticEnabled(ctx: Context): Boolean = Prefs.isHapticEnabled(ctx)
}
