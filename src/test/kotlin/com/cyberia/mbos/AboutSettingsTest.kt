/*
 * Drives the About, Settings and License activities under Robolectric. Each test checks what a
 * control stores in Prefs, shows, copies or starts. Clicks are followed by idle(), and update
 * checks are awaited with waitFor until the check button is enabled again. Until
 * UpdateServer.start() is called, a check ends in the failure text, so tests that need a result
 * start it first. restore() stops the server and resets the global night mode after every test, so
 * each test begins from the same state.
 */
package com.cyberia.mbos

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.test.core.app.ApplicationProvider
import com.cyberia.mbos.ScreenTestSupport.dialogText
import com.cyberia.mbos.ScreenTestSupport.follow
import com.cyberia.mbos.ScreenTestSupport.idle
import com.cyberia.mbos.ScreenTestSupport.latestDialog
import com.cyberia.mbos.ScreenTestSupport.waitFor
import com.cyberia.mbos.stubs.UpdateServer
import com.cyberia.mbos.ui.UpdateChannelPicker
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.CrashLog
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.UpdateChecker
import com.google.android.material.chip.Chip
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** About, Settings and License as the app opens them. */
@RunWith(RobolectricTestRunner::class)
class AboutSettingsTest {

    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * Runs before every test; what it resets is kept in ScreenTestSupport.
     */
    @Before fun shares() = ScreenTestSupport.resetFileProvider()

    /**
     * AppCompatDelegate's night mode is process-wide, so the theme-mode test would leak into later
     * tests without this reset.
     */
    @After fun restore() {
        UpdateServer.stop()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * setup() moves the activity through create, start and resume to visible, so its views exist
     * and the check on open has begun.
     */
    private fun about() = Robolectric.buildActivity(AboutActivity::class.java).setup()
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    /**
     * Reads the text of the first clip item; the !! fails the test when nothing was copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    /**
     * Each call takes the next intent Robolectric recorded for the activity, so a test that starts
     * two activities reads them in order.
     */
    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity

    /** Waits for an update check of [a] to come back (its button is enabled again). */
    private fun checked(a: Activity) = waitFor { a.findViewById<Button>(R.id.btnCheckUpdate).isEnabled }

    // ── About ──

    @Test fun about_showsVersionAndChecksForUpdatesOnOpenAndOnTheButton() {
        // The channel is set before opening, so the check on open uses it; with the server not
        // started that first check fails.
        Prefs.setChannel(app, "preview")
        val a = about().get()
        assertEquals("版本 4.2.7-dev (53)", text(a, R.id.tvVersion))
        checked(a)
        // update_failed formatted with an empty detail gives the fixed prefix, so any failure
        // reason matches.
        assertTrue(text(a, R.id.tvUpdateStatus).startsWith(a.getString(R.string.update_failed, "")))
        UpdateServer.start()
        // No idle() here, so the in-progress text and the disabled button can be seen before the
        // check returns.
        a.findViewById<View>(R.id.btnCheckUpdate).performClick()
        assertEquals(a.getString(R.string.update_checking), text(a, R.id.tvUpdateStatus))
        assertFalse(a.findViewById<Button>(R.id.btnCheckUpdate).isEnabled)
        checked(a)
        assertEquals("发现新版本 4.3.0-beta1", text(a, R.id.tvUpdateStatus))
        // A found update also opens a dialog that names the new version.
        assertTrue(dialogText().contains("4.3.0-beta1"))
        // "visit page" opens the page the check cached
        click(a, R.id.btnVisitPage)
        assertEquals("https://updates.example/beta/", started(a).dataString)
    }

    /**
     * The server is not started, so the check on open fails and the visit button falls back to the
     * default update page.
     */
    @Test fun about_copiesVersionAndOpensTheUpdatePage() {
        val a = about().get()
        click(a, R.id.btnCopyVersion)
        assertEquals("示例 MB v4.2.7-dev (53) · micro:bit V2 第三方客户端", clip())
        click(a, R.id.btnVisitPage)
        started(a).let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://updates.example/", it.dataString) }
    }

    @Test fun about_logs_summaryShareViewClear() {
        // One crash and one log line are written before opening, so the status, the viewer and the
        // share all have content.
        CrashLog.writeCrash(Thread.currentThread(), IllegalStateException("boom"))
        AppLog.i("Test", "a line for the tail")
        val a = about().get()
        // The expected count comes from CrashLog.count(), so the assertion holds however many
        // crashes are recorded.
        assertTrue(text(a, R.id.tvLogStatus).contains("崩溃 ${CrashLog.count()} 次"))
        click(a, R.id.btnShareLog)
        assertEquals(Intent.ACTION_CHOOSER, started(a).action)
        click(a, R.id.btnViewLog)
        dialogText().let { assertTrue(it.contains("【最近一次崩溃】") && it.contains("boom") && it.contains("a line for the tail")) }
        click(a, R.id.btnClearLog)
        // Clearing asks first, and only the positive button clears; the status then ends with the
        // no-crash text.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(text(a, R.id.tvLogStatus).endsWith("无崩溃记录"))
    }

    @Test fun about_stabilityDialogs() {
        val a = about().get()
        // Each entry pairs a button id with text its dialog must contain; the expected text
        // doubles as the failure message.
        mapOf(R.id.btnDiagnostic to "诊断报告", R.id.btnFeedbackTemplate to "【问题描述】",
            R.id.btnUpdateRetry to "检查更新失败？", R.id.btnChannelExplainer to "当前通道：开发版",
            R.id.btnDependencies to "权限与依赖清单").forEach { (id, shows) ->
            click(a, id); assertTrue(shows, dialogText().contains(shows))
        }
        // Waits for the failed check on open before starting the server, so the retry is what
        // produces the result.
        checked(a)
        assertTrue(text(a, R.id.tvUpdateStatus).startsWith(a.getString(R.string.update_failed, "")))
        UpdateServer.start()
        click(a, R.id.btnUpdateRetry)
        // The retry dialog's positive button runs the check again; waitFor polls until the default
        // channel's result shows.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        waitFor { text(a, R.id.tvUpdateStatus) == "发现新版本 4.3.0-dev2" }
    }

    @Test fun about_channelPickerStoresTheChannelAndChecksAgain() {
        UpdateServer.start()
        val a = about().get()
        checked(a)
        assertEquals("发现新版本 4.3.0-dev2", text(a, R.id.tvUpdateStatus))
        val picker = a.findViewById<UpdateChannelPicker>(R.id.channelPicker)
        assertTrue(picker.contentDescription.contains(a.getString(R.string.update_channel_dev)))
        // The picker's second child opens a popup menu; the item listener is invoked directly with
        // the first item, which the next assertion shows is stable.
        picker.getChildAt(1).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        assertEquals("stable", Prefs.getChannel(a))
        // A new channel starts a check at once, seen as the in-progress text before any wait.
        assertEquals(a.getString(R.string.update_checking), text(a, R.id.tvUpdateStatus))
        checked(a)
        // On stable the status reads up to date, quoting the server's stable version and the
        // installed one.
        assertEquals(a.getString(R.string.update_latest, "4.2.6", "4.2.7-dev"), text(a, R.id.tvUpdateStatus))
    }

    @Test fun about_sevenQuickTapsOnTheVersionSetDevMode() {
        val a = about().get()
        // Six taps leave dev mode off and the seventh turns it on; the taps run back to back.
        repeat(6) { click(a, R.id.tvVersion) }
        assertFalse(Prefs.isDevMode(a))
        click(a, R.id.tvVersion)
        assertTrue(Prefs.isDevMode(a))
    }

    @Test fun about_license_settings_and_developer_openFromTheirButtons() {
        val a = about().get()
        // Each follow names the activity class its button must open; get() gives the started
        // activity.
        val lic = follow(a, R.id.btnLicense, LicenseActivity::class.java).get()
        assertTrue(text(lic, R.id.tvNotice).startsWith("开源许可说明"))
        click(lic, R.id.btnViewFull)
        assertTrue(dialogText().contains("Permission is hereby granted, free of charge"))
        click(lic, R.id.btnCopyLicense)
        assertTrue(clip().startsWith("MIT License"))
        val s = follow(a, R.id.btnSettings, SettingsActivity::class.java).get()
        follow(s, R.id.btnAbout, AboutActivity::class.java)
        follow(a, R.id.btnDev, DeveloperActivity::class.java)
    }

    // ── Settings ──

    @Test fun settings_eachControlIsStored() {
        val s = settings().get()
        // The chips are read back with no idle(), so the choices are stored synchronously.
        listOf(R.id.chipConnUsb, R.id.chipInterval5s, R.id.chipConsoleGrid).forEach { s.findViewById<Chip>(it).performClick() }
        assertEquals("usb", Prefs.getConnType(s)); assertEquals(5000L, Prefs.getReadIntervalMs(s))
        assertEquals("grid", Prefs.getConsoleStyle(s))
        // toggle() flips whatever the current state is, so the assertions below rest on each
        // switch's starting value.
        fun flip(id: Int) = s.findViewById<MaterialSwitch>(id).toggle()
        flip(R.id.swKeepScreenOn)
        assertTrue(Prefs.isKeepScreenOn(s))
        // Keep-screen-on is applied to the window's flags as well as stored.
        assertTrue(s.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        listOf(R.id.swExtApi, R.id.swHaptic, R.id.swAnimation, R.id.swStartupSelfCheck, R.id.swAutoReconnect).forEach(::flip)
        assertFalse(Prefs.isExtApiEnabled(s)); assertFalse(Prefs.isHapticEnabled(s)); assertFalse(Prefs.isAnimationEnabled(s))
        // Compared with the switch itself, so the assertion holds whichever default the self-check
        // had.
        assertEquals(s.findViewById<MaterialSwitch>(R.id.swStartupSelfCheck).isChecked, Prefs.isStartupSelfCheck(s))
        assertFalse(Prefs.isAutoReconnect(s))
        s.findViewById<Slider>(R.id.sliderPointerSens).value = 2.0f
        assertEquals(2.0f, Prefs.getPointerSensitivity(s), 0.001f)
        // The label shows the value with one decimal and a times sign, for 2.0 as 2.0×.
        assertEquals(String.format("%.1f×", 2.0f), text(s, R.id.tvPointerSens))
        // What was stored is shown again on the next visit.
        val again = settings().get()
        assertTrue(again.findViewById<Chip>(R.id.chipInterval5s).isChecked)
        assertFalse(again.findViewById<MaterialSwitch>(R.id.swExtApi).isChecked)
    }

    @Test fun settings_themeColourRecreatesOpenScreensThroughTheEpoch() {
        val behind = about()
        val first = behind.get()
        // About is paused and stopped so it sits behind Settings as it would in the app.
        behind.pause().stop()
        val c = settings()
        val s = c.get()
        click(s, R.id.chipColorForest)
        // A colour choice stores the colour and raises the theme epoch from 0 to 1.
        assertEquals("forest", Prefs.getThemeColor(app)); assertEquals(1L, Prefs.getThemeEpoch(app))
        // The controller now holds a new instance: Settings recreated itself and still shows the
        // chip checked.
        assertNotSame(s, c.get())
        assertTrue(c.get().findViewById<Chip>(R.id.chipColorForest).isChecked)
        // The screen behind was built under epoch 0: it rebuilds itself when it comes back.
        behind.start().resume(); idle()
        assertNotSame(first, behind.get())
    }

    @Test fun settings_aSettingsPageBehindShowsAndKeepsWhatWasChosenOnTop() {
        val lower = settings()
        lower.pause().stop()
        val upper = settings()
        click(upper.get(), R.id.chipInterval5s); click(upper.get(), R.id.chipConnUsb)
        upper.get().findViewById<MaterialSwitch>(R.id.swAnimation).isChecked = false
        click(upper.get(), R.id.chipColorRose)
        // The upper page is destroyed after its changes, so only the lower page comes back.
        upper.pause().stop().destroy()
        // Back on the lower page: it rebuilds (new epoch), and its restored controls write nothing.
        lower.start().resume(); idle()
        // Compared as one list, so a failure shows all four stored values together.
        assertEquals(listOf<Any>("rose", false, 5000L, "usb"), listOf(Prefs.getThemeColor(app),
            Prefs.isAnimationEnabled(app), Prefs.getReadIntervalMs(app), Prefs.getConnType(app)))
        listOf(R.id.chipColorRose, R.id.chipInterval5s, R.id.chipConnUsb).forEach {
            assertTrue(lower.get().findViewById<Chip>(it).isChecked)
        }
        assertFalse(lower.get().findViewById<MaterialSwitch>(R.id.swAnimation).isChecked)
    }

    @Test fun settings_themeModeSetsTheNightMode() {
        val c = settings()
        val s = c.get()
        click(s, R.id.chipModeLight)
        assertEquals("light", Prefs.getThemeMode(app))
        // The night mode is set globally, not per activity, and restore() puts it back afterwards.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertNotSame(s, c.get())
        assertTrue(c.get().findViewById<Chip>(R.id.chipModeLight).isChecked)
    }

    @Test fun settings_resetAppearanceRestoresDefaults() {
        // Non-default values first, so the reset has something to undo.
        Prefs.setThemeColor(app, "rose"); Prefs.setReadIntervalMs(app, 2000); Prefs.setKeepScreenOn(app, true)
        val c = settings()
        click(c.get(), R.id.btnReset)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // Reset restores a 1000 ms interval, keep-screen-on off and colour m3, and raises the
        // epoch to 1 as a colour choice does.
        assertEquals(1000L, Prefs.getReadIntervalMs(app)); assertFalse(Prefs.isKeepScreenOn(app))
        assertEquals("m3", Prefs.getThemeColor(app)); assertEquals(1L, Prefs.getThemeEpoch(app))
        assertTrue(c.get().findViewById<Chip>(R.id.chipColorM3).isChecked)
    }

    @Test fun settings_updateChannelAndCheck() {
        UpdateServer.start()
        val s = settings().get()
        s.findViewById<View>(R.id.btnCheckUpdate).performClick()
        assertEquals(s.getString(R.string.update_checking), text(s, R.id.tvUpdateStatus))
        checked(s)
        assertEquals("发现新版本 4.3.0-dev2", text(s, R.id.tvUpdateStatus))
        // The found-update dialog's positive button opens the update page of the default channel.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("https://updates.example/", started(s).dataString)
        val picker = s.findViewById<UpdateChannelPicker>(R.id.channelPicker)
        picker.getChildAt(1).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        assertEquals("stable", Prefs.getChannel(s))
        // The new channel starts a check at once, seen as the button being disabled before the
        // wait.
        assertFalse(s.findViewById<Button>(R.id.btnCheckUpdate).isEnabled)
        checked(s)
        assertEquals(s.getString(R.string.update_latest, "4.2.6", "4.2.7-dev"), text(s, R.id.tvUpdateStatus))
    }

    @Test fun settings_fixItDialogs() {
        val s = settings().get()
        click(s, R.id.btnBatteryFix)
        // Battery fix starts the system screen for ignoring battery optimisations; the other three
        // open dialogs with the mapped titles.
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started(s).action)
        mapOf(R.id.btnNotifFix to "通知渠道体检", R.id.btnStorageCleanup to "存储占用与清理",
            R.id.btnCrashGuard to "崩溃恢复保护").forEach { (id, title) ->
            click(s, id); assertTrue(title, dialogText().contains(title))
        }
    }
}
