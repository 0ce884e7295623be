/*
 * Drives the custom flash, MakeCode and Preview screens under Robolectric and checks what they
 * write to the drive, send to the board and show. Each test opens its screens through open, which
 * records their controllers so close can tear them down afterwards. Before each test, reset
 * disconnects the hub, cancels auto-reconnect, turns packet capture on and empties it, and resets
 * the file provider, so no test sees another's state. Flash tests mount the drive provider, plug a
 * board, tap Flash, answer the tree picker with the mounted tree, and wait for the final status
 * before reading the written files. Preview tests connect the simulator and step the main looper
 * to run the polling timer, then read the lines the screen sent from the debug bus.
 */
package com.cyberia.mbos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.cyberia.mbos.ScreenTestSupport.dialogText
import com.cyberia.mbos.ScreenTestSupport.follow
import com.cyberia.mbos.ScreenTestSupport.idle
import com.cyberia.mbos.ScreenTestSupport.latestDialog
import com.cyberia.mbos.ScreenTestSupport.waitFor
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.ui.MicrobitGames
import com.cyberia.mbos.ui.StabilityFeatures
import com.cyberia.mbos.util.DebugBus
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.zip.GZIPInputStream

/** CustomFlash (drive writes, checks, help), MakeCode and Preview (polling over the simulator). */
@RunWith(RobolectricTestRunner::class)
class FlashPreviewTest {

    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * Controllers of every screen opened through open, in opening order; close tears each one down
     * and ignores failures, so one broken screen does not stop the others from closing.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @Before fun reset() {
        ConnectionHub.disconnect()
        com.cyberia.mbos.util.AutoReconnect.cancel()
        // Capture is switched on before clearing so the Preview tests can read the lines sent to
        // the board from DebugBus.packets().
        DebugBus.captureEnabled = true
        DebugBus.clear()
        ScreenTestSupport.resetFileProvider()
    }

    /** Screens left open would keep listening to the hub (and polling) in later tests. */
    @After fun close() { opened.forEach { runCatching { it.pause().stop().destroy() } } }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * first work is queued before the test touches it; the controller is kept so close can destroy
     * the screen.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().also { opened += it }.get()

    // ── CustomFlash ──

    private fun plugMicrobit() = ScreenTestSupport.plugMicrobit(app)

    private fun flashScreen(intent: Intent? = null) = open(CustomFlashActivity::class.java, intent)

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Answers the picker the screen opened: the document tree or file the user chose. */
    private fun answerPicker(a: Activity, action: String, uri: Uri) {
        // Takes the next activity the screen started for a result and fails unless its action is
        // the expected picker, so a screen that opened the wrong picker fails here.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(action, req.intent.action)
        // Delivers RESULT_OK with the chosen uri as data, as the picker would, then idles the
        // looper so the screen handles the result before the test goes on.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    private fun asset(path: String) = app.assets.open(path).use { it.readBytes() }
    /**
     * Files the screen writes through the mounted tree end up in DriveProvider.dir, so the tests
     * read them back from there.
     */
    private fun drive(name: String) = File(DriveProvider.dir, name)

    /**
     * In Python mode the screen writes the bundled MicroPython base image as microbit.hex and the
     * editor text as main.py, both byte for byte, then logs success.
     */
    @Test fun flashPython_writesBaseHexThenMainPy_andLogsIt() {
        val (_, tree) = DriveProvider.mount(); plugMicrobit()
        val a = flashScreen()
        a.findViewById<EditText>(R.id.etCode).setText("from microbit import *\ndisplay.show(Image.HEART)\n")
        a.findViewById<View>(R.id.btnFlash).performClick()
        answerPicker(a, Intent.ACTION_OPEN_DOCUMENT_TREE, tree)
        // The write is not finished when the picker returns, so waitFor keeps checking until the
        // status shows custom_done; the what lambda joins the status, the latest toast and the
        // last four log lines to describe the state if the wait fails.
        waitFor(what = { text(a, R.id.tvStatus) + " | " + ShadowToast.getTextOfLatestToast() + " | " + com.cyberia.mbos.util.AppLog.recentLines(4) }) { text(a, R.id.tvStatus) == a.getString(R.string.custom_done) }
        assertArrayEquals(asset("firmware/micropython-microbit-v2-base.hex"), drive("microbit.hex").readBytes())
        assertEquals("from microbit import *\ndisplay.show(Image.HEART)\n", drive("main.py").readText())
        // The flash log pairs the mode label with the result, separated by a bar.
        assertTrue(File(app.cacheDir, "packaged/flashlog.txt").readText().contains("自定义 Python|成功"))
    }

    @Test fun importedHex_isCheckedAndWrittenAsIs() {
        val (_, tree) = DriveProvider.mount(); plugMicrobit()
        // Two records, one data record and the EOF record :00000001FF, which is enough to pass the
        // HEX check.
        val hex = File(app.cacheDir, "game.hex").apply { writeText(":0100000041BE\n:00000001FF\n") }
        val a = flashScreen()
        a.findViewById<View>(R.id.btnImportHex).performClick()
        answerPicker(a, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(hex))
        // Importing a hex switches the screen into hex mode, and the mode label shows it.
        assertEquals(a.getString(R.string.custom_mode_hex), text(a, R.id.tvMode))
        a.findViewById<View>(R.id.btnVerifyHex).performClick()
        // The verify dialog may not exist yet, so dialogText is wrapped in runCatching, and the
        // wait ends once the dialog text mentions the HEX check.
        waitFor { ScreenTestSupport.run { runCatching { dialogText() }.getOrNull() }?.contains("HEX 校验") == true }
        assertTrue(dialogText().contains("结论：✓"))
        a.findViewById<View>(R.id.btnFlash).performClick()
        answerPicker(a, Intent.ACTION_OPEN_DOCUMENT_TREE, tree)
        waitFor(what = { text(a, R.id.tvStatus) + " | " + ShadowToast.getTextOfLatestToast() + " | " + com.cyberia.mbos.util.AppLog.recentLines(4) }) { text(a, R.id.tvStatus) == a.getString(R.string.custom_done) }
        // The drive file must equal the imported file, so the hex is written exactly as it was
        // picked.
        assertArrayEquals(hex.readBytes(), drive("microbit.hex").readBytes())
    }

    @Test fun presetGame_loadsItsSourceAndFlashesItsHex() {
        val (_, tree) = DriveProvider.mount(); plugMicrobit()
        val a = flashScreen()
        a.findViewById<View>(R.id.gameSnake).performClick()
        assertEquals(a.getString(R.string.custom_mode_game, ""), text(a, R.id.tvMode))
        // Tapping a preset game fills the editor with that game's Python source.
        assertEquals(MicrobitGames.SNAKE, text(a, R.id.etCode))
        a.findViewById<View>(R.id.btnFlash).performClick()
        answerPicker(a, Intent.ACTION_OPEN_DOCUMENT_TREE, tree)
        waitFor(what = { text(a, R.id.tvStatus) + " | " + ShadowToast.getTextOfLatestToast() + " | " + com.cyberia.mbos.util.AppLog.recentLines(4) }) { text(a, R.id.tvStatus) == a.getString(R.string.custom_game_done, "") }
        // The expected bytes are the gzipped asset unpacked, so the screen must decompress the
        // game hex before writing it.
        val expected = GZIPInputStream(app.assets.open("firmware/games/snake.hex.gz")).use { it.readBytes() }
        assertArrayEquals(expected, drive("microbit.hex").readBytes())
        // Game mode writes only the hex; no main.py appears on the drive.
        assertFalse(drive("main.py").exists())
    }

    @Test fun failedWrites_areRetriedThreeTimesThenReported() {
        val (drive, tree) = DriveProvider.mount(); plugMicrobit()
        // The drive refuses every create, and creates counts the attempts.
        drive.refuseCreate = true
        val a = flashScreen()
        a.findViewById<View>(R.id.btnFlash).performClick()
        answerPicker(a, Intent.ACTION_OPEN_DOCUMENT_TREE, tree)
        waitFor(what = { text(a, R.id.tvStatus) + " | " + ShadowToast.getTextOfLatestToast() + " | " + com.cyberia.mbos.util.AppLog.recentLines(4) }) { text(a, R.id.tvStatus) == a.getString(R.string.custom_fail, "无法写入运行环境") }
        // Three attempts in total, after which the failure status is shown and the failure line is
        // appended to the flash log.
        assertEquals(3, drive.creates)
        assertTrue(File(app.cacheDir, "packaged/flashlog.txt").readText().contains("失败：无法写入运行环境"))
    }

    @Test fun preflight_needsTheBoardOnOtg() {
        val a = flashScreen()
        assertTrue(text(a, R.id.tvFlashCheck).contains("✗ 未检测到 OTG 连接的 micro:bit"))
        a.findViewById<View>(R.id.btnFlash).performClick()
        assertEquals(a.getString(R.string.custom_no_otg), ShadowToast.getTextOfLatestToast())
        // With no board plugged in, tapping Flash only shows a toast, and no picker is started.
        assertNull(shadowOf(a).nextStartedActivity)
        plugMicrobit()
        // The self check reruns the preflight after plugging, and every line of it now passes.
        a.findViewById<View>(R.id.btnFlashSelfCheck).performClick()
        assertTrue(text(a, R.id.tvFlashCheck).startsWith("✓ OTG 已连接 micro:bit\n✓ 应用存储可写\n✓ 待刷入：自定义 Python 代码"))
        assertEquals("环境就绪，可以刷入", ShadowToast.getTextOfLatestToast())
    }

    @Test fun codeCheck_looksForWhileTrueOnlyInUserMain() {
        val a = flashScreen()
        a.findViewById<View>(R.id.btnVerifyHex).performClick()
        // The default template's own loop does not count as a blocking loop.
        assertTrue(dialogText().contains("✓ 未发现阻塞式 while True"))   // the template's own loop is fine
        val code = a.findViewById<EditText>(R.id.etCode)
        // Wraps the template's sleep(800) in a nested while True, which puts a blocking loop
        // inside the user's code.
        code.setText(code.text.toString().replace("sleep(800)", "while True:\n        sleep(800)"))
        a.findViewById<View>(R.id.btnVerifyHex).performClick()
        assertTrue(dialogText().contains("✗ 检测到 while True"))
    }

    @Test fun hexCheck_findings() {
        // check returns the findings as problems, plus ok and a record count.
        val check = CustomFlashActivity.HexCheck::check
        // Input that is only whitespace gives a single finding: the file is empty.
        assertEquals(listOf("文件为空"), check(" \n").problems)
        val base = String(asset("firmware/micropython-microbit-v2-base.hex"))
        // The bundled base image passes and counts 4 records.
        check(base).let { assertTrue(it.ok); assertEquals(4, it.records) }
        val bad = check("garbage\n:0100\n:01000000ZZBE\n:0100000041BE\n")
        assertFalse(bad.ok)
        assertEquals(listOf("首行不是 Intel HEX 记录（应以 : 开头）", "第 1 行不是合法记录", "第 2 行长度异常",
            "第 3 行含非十六进制字符", "缺少 EOF 结束记录（:00000001FF），文件可能不完整"), bad.problems)
    }

    @Test fun flashHelp_sharesLogsAndExportsTheBaseHex() {
        val a = flashScreen()
        a.findViewById<View>(R.id.btnFlashFailHelp).performClick()
        // The neutral button of the help dialog shares the logs through a chooser.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)
        a.findViewById<View>(R.id.btnFlashFailHelp).performClick()
        // The positive button exports the base hex in the background, so the test waits for the
        // toast that names the Downloads folder.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        waitFor(what = { ShadowToast.getTextOfLatestToast() + " | " + com.cyberia.mbos.util.AppLog.recentLines(4) }) { ShadowToast.getTextOfLatestToast()?.startsWith("已导出到「下载」目录") == true }
    }

    @Test fun codeLibraryCode_isPreloaded() {
        // Code handed over in EXTRA_PRESET_CODE replaces the editor text, and the status notes
        // that it came from the code library.
        val a = flashScreen(Intent(app, CustomFlashActivity::class.java)
            .putExtra(CustomFlashActivity.EXTRA_PRESET_CODE, "display.scroll('hi')"))
        assertEquals("display.scroll('hi')", text(a, R.id.etCode))
        assertEquals("已从代码库载入示例，可直接刷入或继续编辑", text(a, R.id.tvStatus))
    }

    // ── MakeCode ──

    @Test fun makeCode_opensTheEditorInTheBrowserOrTheHexPicker() {
        val m = open(MakeCodeActivity::class.java)
        m.findViewById<View>(R.id.btnOpenMakecode).performClick()
        // Open MakeCode starts a VIEW intent on MAKECODE_URL, which leaves the editor to the
        // browser.
        shadowOf(m).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(MakeCodeActivity.MAKECODE_URL, it.dataString)
        }
        // follow taps btnFlashHex and opens the CustomFlash screen it starts; that screen opens a
        // document picker at once and says it expects a MakeCode hex.
        val flash = follow(m, R.id.btnFlashHex, CustomFlashActivity::class.java).get()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(flash).nextStartedActivityForResult.intent.action)
        assertEquals(flash.getString(R.string.custom_pick_hex_from_makecode), text(flash, R.id.tvStatus))
    }

    // ── Preview ──

    private fun sent() = DebugBus.packets().filter { it.dir == DebugBus.Dir.TX }.map { it.text.trim() }
    /**
     * Runs the main-looper tasks that fall due within ms on the looper's clock, which is how the
     * polling timer is stepped.
     */
    private fun advance(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * A listener that ignores state and data, for connecting the simulator when the test only
     * reads what was sent.
     */
    private val quiet = object : MicrobitConnection.Listener {
        override fun onState(state: ConnState) {}
        override fun onData(data: String) {}
    }

    private fun preview(): PreviewActivity {
        // The simulator is connected before the screen opens, so the screen finds a connected
        // board; idle then runs its first round.
        ConnectionHub.connectSimulator(app, quiet)
        return open(PreviewActivity::class.java).also { idle() }
    }

    @Test fun preview_pollsInfoAndReadWhileRealtimeIsOn() {
        val p = preview()
        // The first round sends INFO and READ.
        assertTrue(sent().containsAll(listOf("INFO", "READ")))
        DebugBus.clear(); advance(1000)
        // One more second brings exactly one more round, INFO then READ.
        assertEquals(listOf("INFO", "READ"), sent())
        p.findViewById<MaterialSwitch>(R.id.swRealtime).isChecked = false
        DebugBus.clear(); advance(3000)
        // With realtime off, three seconds pass with nothing sent.
        assertEquals(emptyList<String>(), sent())
        // Refresh from the toolbar menu still sends one round, without the looper being advanced.
        p.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar).menu
            .performIdentifierAction(R.id.action_refresh, 0)
        assertEquals(listOf("INFO", "READ"), sent())
    }

    @Test fun preview_saysNoResponseWhenTheBoardStaysSilent() {
        // A connection that reports itself connected and accepts every send but never calls a
        // listener, so no answer ever comes.
        val silent = object : MicrobitConnection {
            override val type = "sim"
            override fun connect(context: Context, listener: MicrobitConnection.Listener) {}
            override fun disconnect() {}
            override fun isConnected() = true
            override fun send(line: String) = true
        }
        // Put into ConnectionHub's private static field current by reflection, which makes it the
        // hub's connection without any connect call.
        ConnectionHub::class.java.getDeclaredField("current").apply { isAccessible = true }.set(null, silent)
        val p = open(PreviewActivity::class.java)
        Thread.sleep(2700)   // the screen times requests by the wall clock, the looper by its own
        advance(2700)
        assertEquals(p.getString(R.string.preview_no_response), text(p, R.id.tvHint))
        advance(500)   // the next poll round (at 3 s) leaves it until an answer clears it
        assertEquals(p.getString(R.string.preview_no_response), text(p, R.id.tvHint))
    }

    @Test fun preview_comparesSnapshotsAndExportsCsv() {
        // Opened with no connection: export has no samples, and compare finds no earlier snapshot.
        val p0 = open(PreviewActivity::class.java)
        p0.findViewById<View>(R.id.btnExportCsv).performClick()
        assertEquals("暂无采样（保持实时读取一会儿再来）", ShadowToast.getTextOfLatestToast())
        p0.findViewById<View>(R.id.btnSnapshotCompare).performClick()
        assertTrue(dialogText().contains("这是本机第一次快照"))
        val p = preview()
        p.findViewById<View>(R.id.btnSnapshotCompare).performClick()
        // With the simulator connected, compare now lists a changed line against the earlier
        // snapshot.
        assertTrue(dialogText().contains("~ ：4.2.7-dev →"))
        p.findViewById<View>(R.id.btnExportCsv).performClick()
        // The CSV lands in exports under external files; its header has time_ms, then nine fields,
        // with CRLF line ends.
        val csv = File(p.getExternalFilesDir(null), "exports/mbos-sensor-.csv")
        assertTrue(csv.readText().startsWith("time_ms,A,B,T,L,X,Y,Z,C,G\r\n"))
        // After writing, the CSV is shared through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(p).nextStartedActivity.action)
    }

    /** The rule the Preview compare rests on: removed and changed keys first, then added ones. */
    @Test fun snapshotDiff_listsChanges() {
        // a is unchanged and left out; b goes from 2 to 3 and gives a ~ line; c is only in the new
        // snapshot and gives a + line, placed after the changed one.
        assertEquals("~ b：2 → 3\n+ c 新增（4）", StabilityFeatures.SnapshotDiff.diff("a=1\nb=2", "a=1\nb=3\nc=4"))
        // "junk" has no =, so it yields no key, and a is reported gone; "a = 1" still parses to
        // key a with value 1.
        assertEquals("− a 已消失（原 1）", StabilityFeatures.SnapshotDiff.diff("a = 1", "junk"))
        // Spaces around = are trimmed, so x=1 and x = 1 match, and the diff is empty.
        assertEquals("", StabilityFeatures.SnapshotDiff.diff("x=1", "x = 1"))
    }
}
