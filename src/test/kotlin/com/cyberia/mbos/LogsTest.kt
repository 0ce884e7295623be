/*
 * Checks the app's logging and diagnostics through the real singletons: AppLog's daily volume
 * files and cleanup, CrashLog's handler and the prompt on the next start, the log zip and mail
 * intent from About, the saved diagnostic report, DebugBus capture, and AnrWatchdog. setUp clears
 * FileProvider's static root cache before each test, and tearDown stops the watchdog and
 * disconnects the hub, since both outlive a test. Share flows are read by unwrapping the chooser
 * with chosen and mapping the stream uri's last path segment back to a file under the cache or
 * external files.
 */
package com.cyberia.mbos

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.util.AnrWatchdog
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.CrashLog
import com.cyberia.mbos.util.DebugBus
import com.cyberia.mbos.util.LogMailer
import com.cyberia.mbos.util.Prefs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipFile
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** Run log, crash log, log package and mail, diagnostic report, packet capture, ANR watchdog. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class LogsTest {

    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /** FileProvider keeps the roots of the first test's folders in a static cache; each test has new ones. */
    @Before fun setUp() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    @After fun tearDown() {
        AnrWatchdog.stop()
        ConnectionHub.disconnect()
    }

    @Test fun appLogWritesDayFileInVolumesAndDropsOldestOverCap() {
        AppLog.i("Test", "第一行")
        val day = "mbos-log-" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Today's file is named by the local date, formatted with Locale.US digits.
        val file = AppLog.files().single { it.name == "$day.log" }
        assertEquals("logs", file.parentFile!!.name)
        assertTrue(file.readText().startsWith("==== 灵逸 MB 运行日志"))
        assertTrue(file.readText().contains("I/Test: 第一行"))

        // 写满 512 KB 后换到下一卷
        val big = "x".repeat(2000)
        // 270 × 2000 characters is 540,000, more than 512 KB (524,288 bytes), so a second volume,
        // -1, appears.
        repeat(270) { AppLog.d("Fill", big) }
        assertTrue(AppLog.files().any { it.name == "$day-1.log" })
        AppLog.i("Test", "分卷里的最新一行")
        // latestTail reads from the newest volume.
        assertTrue(AppLog.latestTail().contains("分卷里的最新一行"))

        // 超过 14 个文件时删最旧的
        val dir = file.parentFile!!
        (1..14).forEach { File(dir, "mbos-log-2000-01-%02d.log".format(it)).apply { writeText("old"); setLastModified(it * 1000L) } }
        // After this write, only 14 files remain, and the one that is oldest by both name and
        // modified time is gone.
        AppLog.i("Test", "滚动")
        assertEquals(14, AppLog.files().size)
        assertFalse(File(dir, "mbos-log-2000-01-01.log").exists())
    }

    @Test fun uncaughtExceptionWritesCrashFileAndConsolePromptsNextStart() {
        // An old single-file crash log is migrated at start; the newer crash is still the one shown.
        File(ctx.filesDir, "crash-last.log").apply { writeText("旧版崩溃"); setLastModified(1_000_000L) }
        // init moves the single-file log into the crash files and installs the handler, so it must
        // come before the throw.
        CrashLog.init(ctx)
        // The exception is thrown on a new thread so it reaches the uncaught handler; join waits
        // until that thread, and its handler, have finished.
        Thread { throw IllegalStateException("boom", RuntimeException("root")) }.apply { start(); join() }
        val crash = CrashLog.files().map { it.readText() }.single { it.contains("java.lang.IllegalStateException: boom") }
        // The cause is written after a Caused by: line.
        assertTrue(crash.contains("Caused by:\njava.lang.RuntimeException: root"))

        // Starting MainActivity finds the crash and shows the prompt.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(ctx.getString(R.string.crash_prompt_title),
            prompt.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The neutral button opens the newest crash text, not the migrated one.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val shown = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(shown.contains("IllegalStateException: boom"))
    }

    @Test fun sendLogZipsLogsAndOpensMailChooserThroughFileProvider() {
        AppLog.i("Test", "要发送的一行")
        // A crash is written directly so the zip has a crash entry.
        CrashLog.writeCrash(Thread.currentThread(), RuntimeException("x"))
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<View>(R.id.btnSendLog).performClick()

        val send = chosen(shadowOf(about).nextStartedActivity)
        assertEquals("application/zip", send.type)
        assertArrayEquals(arrayOf(LogMailer.LOG_EMAIL), send.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("要发送的一行"))
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.cyberia.mbos.fileprovider", uri.authority)
        // The zip sits in cache/packaged under the uri's last segment; device-info.txt comes
        // first, followed by the logs and crashes folders.
        val entries = ZipFile(File(ctx.cacheDir, "packaged/" + uri.lastPathSegment)).use { z -> z.entries().toList().map { it.name } }
        assertEquals("device-info.txt", entries.first())
        assertTrue(entries.any { it.startsWith("logs/mbos-log-") })
        assertTrue(entries.any { it.startsWith("crashes/crash-") })
    }

    @Test fun diagnosticReportIsSavedAndShared() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<View>(R.id.btnDiagnostic).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val send = chosen(shadowOf(about).nextStartedActivity)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The report is saved under reports in external files, and the shared uri names it.
        val report = File(ctx.getExternalFilesDir(null), "reports/" + uri.lastPathSegment)
        assertTrue(report.name.startsWith("bug-report-"))
        val text = report.readText()
        // With no description entered, the report holds the placeholder.
        assertTrue(text.contains("---- 用户描述 ----\n(未填写)"))
        assertTrue(text.contains("---- 连接状态 ----"))
    }

    @Test fun packetCaptureKeepsNewest400WhileOn() {
        ConnectionHub.connectSimulator(ctx, object : MicrobitConnection.Listener {
            override fun onData(data: String) {}
            override fun onState(state: ConnState) {}
        })
        Prefs.setPacketCapture(ctx, false)
        // With capture off, sending records nothing.
        ConnectionHub.send("CLEAR\n")
        assertEquals(0, DebugBus.size())

        Prefs.setPacketCapture(ctx, true)
        // 450 sends with capture on keep the newest 400, NUMBER:50 to NUMBER:449; the first 50 are
        // dropped.
        repeat(450) { ConnectionHub.send("NUMBER:$it\n") }
        assertEquals(400, DebugBus.size())
        assertEquals(listOf("NUMBER:50\n", "NUMBER:449\n"), DebugBus.packets().let { listOf(it.first().text, it.last().text) })
        Prefs.setPacketCapture(ctx, false)
        // Turning capture off also empties what was kept.
        assertEquals(0, DebugBus.size())
    }

    @Test fun anrWatchdogNotesStalledMainThreadInDevModeOnly() {
        AppLog.i("Test", "未开开发者模式")
        AnrWatchdog.start(ctx)
        // Without dev mode, start writes no started line.
        assertFalse(AppLog.recentLines(1).single().contains("已启动"))

        Prefs.setDevMode(ctx, true)
        AnrWatchdog.start(ctx)
        Thread.sleep(2_600)   // 主线程停住，不跑心跳
        // With dev mode on and the main thread blocked, a stall warning is logged within 2.6 s.
        assertTrue(AppLog.recentLines(5).any { it.contains("W/ANR: 主线程卡顿") })
    }

    /**
     * Fails unless the started intent is a chooser, and returns the intent it wraps.
     */
    private fun chosen(started: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        return started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    }
}
