/*
 * Robolectric tests that drive pointer mode, the debug console and simulator overlays, the
 * developer tools screen and the external API provider over the simulator link. Each test connects
 * through ConnectionHub.connectSimulator with the link listener, which collects the replies, and
 * reads outgoing lines back from DebugBus's captured TX packets. Overlay windows are taken by type
 * from the shadow WindowManager and walked as view trees, so the tests click, type and read by
 * visible label or hint. Anything timed is driven by idling or advancing the main looper. Setup
 * before each test clears the hub and the packet capture, grants the overlay permission and
 * empties the FileProvider cache; teardown destroys every built service and detaches the listener.
 */
package com.cyberia.mbos

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.ble.SimulatorConnection
import com.cyberia.mbos.dev.DevHttpServer
import com.cyberia.mbos.dev.DevToolsActivity
import com.cyberia.mbos.ui.Protocol
import com.cyberia.mbos.ui.SimulatorLedView
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.DebugBus
import com.cyberia.mbos.util.Prefs
import com.google.android.material.slider.Slider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.Socket
import java.time.Duration

/** Pointer mode, the debug console and simulator overlays, the developer test tools and the API host. */
@RunWith(RobolectricTestRunner::class)
class OverlaysAndDevToolsTest {

    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every line the link delivers, trimmed, so assertions compare bare text such as "A:1|B:0"
     * without the line ending.
     */
    private val replies = mutableListOf<String>()
    /**
     * Listener handed to connectSimulator; connection state changes are ignored, only data is
     * recorded.
     */
    private val link = object : MicrobitConnection.Listener {
        override fun onData(data: String) { replies += data.trim() }
        override fun onState(state: ConnState) {}
    }
    /**
     * Every controller built through service(), kept so close() can destroy them all after the
     * test.
     */
    private val services = mutableListOf<ServiceController<*>>()

    /**
     * Disconnecting first keeps a link from an earlier test from leaking in, capture must be on
     * for sent() to see anything, and overlays are allowed by default so only the tests that set
     * it false see a refusal.
     */
    @Before fun reset() {
        ConnectionHub.disconnect()
        DebugBus.captureEnabled = true
        DebugBus.clear()
        ShadowSettings.setCanDrawOverlays(true)
        ScreenTestSupport.resetFileProvider()
    }

    /**
     * Each destroy is wrapped in runCatching, so a throwing destroy (for example on a controller
     * the test already destroyed) neither skips the rest nor skips the disconnect.
     */
    @After fun close() {
        services.forEach { runCatching { it.destroy() } }
        ConnectionHub.removeListener(link)
        ConnectionHub.disconnect()
    }

    /**
     * Builds a service controller and records it for teardown; nothing is created or started until
     * the caller asks.
     */
    private fun <T : android.app.Service> service(cls: Class<T>, intent: Intent? = null) =
        Robolectric.buildService(cls, intent).also { services += it }

    /**
     * Connects the simulator with the shared listener; the cast throws if the hub's current link
     * is anything other than a SimulatorConnection.
     */
    private fun sim(): SimulatorConnection {
        ConnectionHub.connectSimulator(app, link)
        return ConnectionHub.current as SimulatorConnection
    }

    /**
     * idle() runs only tasks already due, while advance() moves the looper clock so delayed posts
     * such as periodic reports and reconnect retries fire.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Only TX packets, trimmed, so checks like "INFO" in sent() match the command text without its
     * newline.
     */
    private fun sent() = DebugBus.packets().filter { it.dir == DebugBus.Dir.TX }.map { it.text.trim() }

    /** Windows of [type] the app has on screen (overlays are added straight to the WindowManager). */
    private fun windows(type: Int = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
            .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == type }

    /**
     * Depth-first list of the view and all its descendants, the view itself first.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /**
     * EditText is a TextView, so typed text and button labels are included in the joined output as
     * well.
     */
    private fun View.shows() = all().filterIsInstance<TextView>().joinToString("\n") { it.text }
    /**
     * Takes the first TextView whose text equals the label exactly (throws if none) and idles so
     * the click's posted work finishes before the next assertion.
     */
    private fun View.click(label: String) {
        all().filterIsInstance<TextView>().first { it.text.toString() == label }.performClick(); idle()
    }
    /**
     * Finds the input field by its hint, not its contents, so the same field can be found again
     * after text is typed.
     */
    private fun View.type(hint: String, text: String) =
        all().filterIsInstance<EditText>().first { it.hint.toString() == hint }.setText(text)
    private fun Activity.root(): View = window.decorView
    private inline fun <reified T : View> View.at(id: Int): T = findViewById<T>(id)!!
    /**
     * Sends one event at (1,1) with equal down and event times; a DOWN and later an UP make a
     * press and release.
     */
    private fun touch(v: View, action: Int) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1f, 1f, 0))
    }

    // ── Pointer mode ──

    @Test fun pointer_simulatorMouseStreamMovesTapsAndDrags() {
        val s = sim()
        s.setAttitude(0, 0, -1024, 0)
        // Marks PointerAccessibilityService as enabled in secure settings, so the toggle starts
        // PointerService instead of opening accessibility settings as in the next test.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, PointerAccessibilityService::class.java).flattenToString())
        // onServiceConnected is invoked by hand after create(), so the service is ready to
        // dispatch gestures.
        val acc = service(PointerAccessibilityService::class.java).create().get().also { it.onServiceConnected() }
        val page = Robolectric.buildActivity(PointerModeActivity::class.java).setup().get()
        page.root().at<View>(R.id.btnToggleRun).performClick()
        // The toggle only asks for the service to start; the test builds PointerService from that
        // captured intent.
        val start = shadowOf(page).nextStartedService
        assertEquals(PointerService::class.java.name, start.component!!.className)
        service(PointerService::class.java, start).create().startCommand(0, 1)
        // Starting the pointer service puts the board into mouse mode by sending MOUSE:ON over the
        // link.
        assertTrue("MOUSE:ON" in sent())
        val cursor = windows(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY).single()
        // Cursor x before any movement; the later check expects it to move by exactly the dx of
        // the MOUSE line.
        val x0 = (cursor.layoutParams as WindowManager.LayoutParams).x

        s.setAttitude(480, 0, -1024, 0)       // 480 mg tilt → MOUSE:10,0,0,0
        // Each 20 ms advance lets one streamed MOUSE report reach the pointer service before the
        // attitude changes again.
        advance(20)
        s.setAttitude(0, 0, -1024, 0)
        s.setButtonA(true)                    // A = tap
        advance(20)
        // With the tilt giving MOUSE:10,0,0,0, the cursor x is x0 + 10.
        assertEquals(x0 + 10, (cursor.layoutParams as WindowManager.LayoutParams).x)
        assertEquals(View.VISIBLE, cursor.visibility)
        assertEquals(1, shadowOf(acc).gesturesDispatched.size)
        assertTrue(page.root().at<TextView>(R.id.tvLive).text.contains("按钮 A：按下"))

        s.setButtonB(true)                    // B = drag: finger down while held
        advance(20)
        assertTrue(acc.isFingerDown())
        s.setButtonB(false)
        advance(20)
        assertFalse(acc.isFingerDown())
        // Three gestures in all: one from the A tap, and two more from pressing and then releasing
        // B.
        assertEquals(3, shadowOf(acc).gesturesDispatched.size)
    }

    /**
     * No accessibility service is enabled here, so the toggle sends the user to accessibility
     * settings while the floating window still shows a warning.
     */
    @Test fun pointer_withoutAccessibility_opensSettingsAndWarnsInTheFloatingWindow() {
        sim()
        val page = Robolectric.buildActivity(PointerModeActivity::class.java).setup().get()
        page.root().at<View>(R.id.btnToggleRun).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(page).nextStartedActivity.action)
        service(PointerService::class.java).create().startCommand(0, 1)
        // Injects a MOUSE line as if the board had sent it, so the floating window updates without
        // any real input.
        ConnectionHub.debugEmitData("MOUSE:3,0,0,0")
        val float = windows().single()
        assertTrue(float.shows().contains(app.getString(R.string.pointer_accessibility_missing)))
        float.measure(0, 0)   // the whole window, 停止 included, fits the screen
        // The window's left offset plus its measured width must not go past the display width.
        assertTrue((float.layoutParams as WindowManager.LayoutParams).x + float.measuredWidth <= app.resources.displayMetrics.widthPixels)
        assertTrue(float.shows().contains(app.getString(R.string.pointer_float_running)))
        // A drop, then auto-reconnect: the window follows the link both ways.
        ConnectionHub.debugSimulateDrop()
        assertTrue(float.shows().contains(app.getString(R.string.pointer_float_disconnected)))
        // One second is long enough for the hub's automatic reconnect after the simulated drop.
        advance(1_000)
        assertTrue(ConnectionHub.isConnected())
        assertTrue(float.shows().contains(app.getString(R.string.pointer_float_running)))
        // 复位手感 puts the sensitivity slider and its label back to 1.0×.
        page.root().at<Slider>(R.id.sliderSensitivity).value = 2.0f
        page.root().at<View>(R.id.btnResetSens).performClick(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(1.0f, page.root().at<Slider>(R.id.sliderSensitivity).value, 0.001f)
        assertEquals("%.1f×".format(1.0f), page.root().at<TextView>(R.id.tvSensitivity).text.toString())
    }

    // ── Debug console ──

    @Test fun debugConsole_windowSendsListsPacketsAndSharesAReport() {
        sim()
        val controller = service(DebugConsoleService::class.java).create().startCommand(0, 1)
        // A second start command with startId 2 must reuse the window; windows().single() fails if
        // another was added.
        val svc = controller.startCommand(0, 2).get()   // started again: still one window
        val w = windows().single()
        w.click("INFO")
        // The INFO button sends straight to the link, and the simulator's reply starts with INFO:.
        assertTrue(replies.any { it.startsWith("INFO:") })
        w.type("指令，如 SCROLL:HI", "SCROLL:HI")
        w.click("发送")
        assertEquals("已发送：SCROLL:HI", ShadowToast.getTextOfLatestToast())
        w.type("模拟接收一行，如 A:1|B:0", "A:1|B:0")
        w.click("模拟接收")
        assertTrue("A:1|B:0" in replies)
        w.click("抓包")
        // The packet list is refreshed on a timer, so the looper is moved forward a second before
        // its text is read.
        advance(1000)
        assertTrue(w.shows().contains("→ 发送 INFO"))
        assertTrue(w.shows().contains("← 接收 A:1|B:0"))
        w.click("上报")
        w.click("生成报告并分享")
        // The report chooser is started from the application context, so it is read from the
        // Application shadow.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app as Application).nextStartedActivity.action)
        w.click("关闭")
        // Closing only stops the service; the window goes away when the controller destroys it, as
        // the next lines check.
        assertTrue(shadowOf(svc).isStoppedBySelf)
        controller.destroy()
        assertTrue(windows().isEmpty())
    }

    /**
     * Without overlay permission the console shows no window and explains by toast; with
     * permission but no link, an empty send and a send while disconnected each get their own
     * toast.
     */
    @Test fun debugConsole_withoutOverlayPermissionOrLink_fallsBackToToasts() {
        ShadowSettings.setCanDrawOverlays(false)
        service(DebugConsoleService::class.java).create().startCommand(0, 1)
        assertTrue(windows().isEmpty())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("需要悬浮窗权限"))
        ShadowSettings.setCanDrawOverlays(true)
        service(DebugConsoleService::class.java).create().startCommand(0, 1)
        val w = windows().single()
        w.click("发送")
        assertEquals("请输入指令", ShadowToast.getTextOfLatestToast())
        w.type("指令，如 SCROLL:HI", "READ")
        w.click("发送")
        assertEquals("未连接，发送失败", ShadowToast.getTextOfLatestToast())
    }

    // ── Simulator overlay ──

    @Test fun simulatorOverlay_buttonAReachesTheLinkAsReadReply() {
        sim()
        service(SimulatorService::class.java).create()
        assertTrue(SimulatorService.isRunning())
        // Idling lets the overlay add its window and show the connected status.
        idle()
        val w = windows().single()
        assertEquals(app.getString(R.string.sim_status_connected), w.at<TextView>(R.id.tvSimStatus).text)
        val a = w.at<View>(R.id.btnSimA)
        // Button A counts as held from DOWN to UP, so a READ in between reports A:1 and one after
        // the release reports A:0.
        touch(a, MotionEvent.ACTION_DOWN)
        ConnectionHub.send(Protocol.read())
        assertTrue(replies.last().startsWith("A:1|B:0|"))
        touch(a, MotionEvent.ACTION_UP)
        ConnectionHub.send(Protocol.read())
        assertTrue(replies.last().startsWith("A:0|B:0|"))
    }

    @Test fun simulatorOverlay_controlsDriveTheSimulator() {
        val s = sim()
        val ctl = service(SimulatorService::class.java).create()
        idle()
        val w = windows().single()
        w.at<View>(R.id.btnSimPeriodic).performClick()
        assertTrue(s.snapshot().periodicReport)
        w.at<View>(R.id.btnSimShake).performClick()
        // A shake is reported as a line ending in G:shake.
        assertTrue(replies.last().endsWith("G:shake"))
        w.at<View>(R.id.simAttitudeHeader).performClick()
        assertEquals(View.VISIBLE, w.at<View>(R.id.simAttitudePanel).visibility)
        w.at<View>(R.id.btnSimRight).performClick()
        // Pressing a direction switches the simulator to manual attitude, and the X label shows
        // the same value as the snapshot's accelX.
        assertTrue(s.snapshot().attitudeManual)
        assertEquals(w.at<TextView>(R.id.tvSimXVal).text.toString(), s.snapshot().accelX.toString())
        w.at<View>(R.id.btnSimAttitudeAuto).performClick()
        assertFalse(s.snapshot().attitudeManual)
        // Five rows of five digits; only the first and last rows light one LED each, so the
        // top-left LED is at level 9 and the one beside it is off.
        ConnectionHub.send("SHOW:10000,00000,00000,00000,00001\n")
        advance(500)
        val led = w.at<SimulatorLedView>(R.id.ledPreview)
        assertEquals(9, led.levelAt(0, 0))
        assertEquals(0, led.levelAt(1, 0))
        // The same button toggles the link: the first press disconnects and shows the idle status,
        // the second connects the simulator again.
        w.at<View>(R.id.btnSimDisconnect).performClick()
        assertFalse(ConnectionHub.isConnected())
        assertEquals(app.getString(R.string.sim_status_idle), w.at<TextView>(R.id.tvSimStatus).text)
        w.at<View>(R.id.btnSimDisconnect).performClick()
        assertTrue(ConnectionHub.current is SimulatorConnection && ConnectionHub.isConnected())
        w.at<View>(R.id.btnSimCollapse).performClick()
        assertEquals(View.GONE, w.at<View>(R.id.ledPreview).visibility)
        w.at<View>(R.id.btnSimClose).performClick()
        assertTrue(shadowOf(ctl.get()).isStoppedBySelf)
    }

    /**
     * Without overlay permission the simulator service gives up right after create(), leaving no
     * window and a permission toast.
     */
    @Test fun simulatorOverlay_withoutOverlayPermission_stopsItself() {
        ShadowSettings.setCanDrawOverlays(false)
        val svc = service(SimulatorService::class.java).create().get()
        assertTrue(windows().isEmpty())
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertEquals(app.getString(R.string.dev_simulator_perm), ShadowToast.getTextOfLatestToast())
    }

    // ── Developer test tools ──

    private fun tools() = Robolectric.buildActivity(DevToolsActivity::class.java).setup().get()

    /**
     * The command typed before connecting stays in the field, so the second click after sim()
     * sends INFO and shows the simulator's reply.
     */
    @Test fun devTools_rawConsoleSendsAndShowsReplies_orSaysNotConnected() {
        val t = tools()
        t.root().type("一行指令，如 SCROLL:HI", "INFO")
        t.root().click("发送")
        assertTrue(t.root().shows().contains("✗ 未连接开发板，未发送"))
        sim()
        t.root().click("发送")
        assertTrue("INFO" in sent())
        assertTrue(t.root().shows().contains("← INFO:MicroPython"))
    }

    @Test fun devTools_logViewerFiltersByLevelAndWord() {
        AppLog.i("H5", "信息行甲")
        AppLog.w("H5", "警告行乙")
        val t = tools()
        // The 警告 filter hides the info line; 全部 clears the level filter so only the keyword 行甲
        // decides what is shown.
        t.root().click("警告")
        assertFalse(t.root().shows().contains("信息行甲"))
        assertTrue(t.root().shows().contains("警告行乙"))
        t.root().click("全部")
        t.root().type("搜索关键字", "行甲")
        assertTrue(t.root().shows().contains("信息行甲"))
        assertFalse(t.root().shows().contains("警告行乙"))
    }

    @Test fun devTools_inspectorCapturesThePage_andTheBubbleNeedsOverlayPermission() {
        val t = tools()
        t.root().click("抓取当前页")
        assertTrue(t.root().shows().contains("页面：DevToolsActivity"))
        t.root().click(t.getString(R.string.inspector_bubble))
        assertEquals(1, windows().size)
        // The bubble is an overlay window, and a tap on it (DOWN then UP) removes it; once
        // permission is taken away the button adds no window.
        windows().single().let { b -> touch(b, MotionEvent.ACTION_DOWN); touch(b, MotionEvent.ACTION_UP) }
        assertTrue(windows().isEmpty())
        ShadowSettings.setCanDrawOverlays(false)
        t.root().click(t.getString(R.string.inspector_bubble))
        assertTrue(windows().isEmpty())
    }

    /**
     * With no simulator the fuzzer sends nothing and says so; with it, 16 lines go out and the
     * replies include both ERR and OK answers.
     */
    @Test fun devTools_fuzzerSendsWellFormedAndMalformedLinesToTheSimulatorOnly() {
        val t = tools()
        t.root().click("开始")
        assertTrue(t.root().shows().contains("未接入模拟器"))
        assertTrue(sent().isEmpty())
        sim()
        t.root().click("开始")
        assertTrue(t.root().shows().contains("共 16 条"))
        assertTrue("ERR:BRIGHT" in replies && "OK:BRIGHT" in replies && "ERR:MELODY" in replies)
    }

    @Test fun devTools_httpToolStartsTheLoopbackServer_whichAnswersStatusAndSend() {
        val t = tools()
        t.root().click("启动服务")
        val start = shadowOf(t).nextStartedService
        assertEquals(DevHttpServer::class.java.name, start.component!!.className)
        assertTrue(t.root().shows().contains(t.getString(R.string.dev_http_running)))
        // The server is built from the intent the activity started, so it runs with whatever that
        // intent carries.
        service(DevHttpServer::class.java, start).create().startCommand(0, 1)
        assertTrue(get("/status").contains("\"ok\":true,\"connected\":false"))
        // A client that connects and sends nothing is held open while /status is still answered on
        // a second connection.
        Socket("127.0.0.1", DevHttpServer.PORT).use {   // a client that connects and says nothing
            assertTrue(get("/status").contains("\"ok\":true"))
        }
        assertTrue(get("/send?cmd=READ").contains("未连接开发板"))
        sim()
        // %3A is a URL-encoded colon, so the server decodes the command to SCROLL:HI before
        // sending it.
        assertTrue(get("/send?cmd=SCROLL%3AHI").contains("{\"ok\":true,\"sent\":\"SCROLL:HI\"}"))
        assertTrue("SCROLL:HI" in sent())
        // Turning the external API switch off makes the server refuse sends even with the
        // simulator connected.
        Prefs.setExtApiEnabled(app, false)
        assertTrue(get("/send?cmd=READ").contains("外部接口未开启"))
        t.root().click("停止服务")
        assertFalse(DevHttpServer.running)
    }

    /** One request to the dev server on 127.0.0.1:8765, retried while its thread comes up. */
    private fun get(path: String): String {
        // Five-second deadline for the server thread to start listening; connection failures
        // before then are retried.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            try {
                // A new connection each attempt; readBytes reads until the server closes it, so
                // the result is the whole response, headers included.
                Socket("127.0.0.1", DevHttpServer.PORT).use { s ->
                    s.soTimeout = 10_000
                    s.getOutputStream().write("GET $path HTTP/1.0\r\n".toByteArray())
                    return s.getInputStream().readBytes().decodeToString()
                }
            } catch (e: java.io.IOException) {
                // Past the deadline the last IOException is rethrown so the test fails with the
                // real cause; otherwise wait 50 ms and try again.
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(50)
            }
        }
    }

    @Test fun devTools_apiSelfCheckCallsTheProvider() {
        sim()
        val t = tools()
        t.root().click("运行自检")
        val out = t.root().shows()
        // The self-check goes through the provider: status and send succeed on the simulator link,
        // while ping comes back with ok=false.
        assertTrue(out.contains("status → ok=true · 已连接"))
        assertTrue(out.contains("send(\"INFO\") → ok=true · 已发送 · sent=INFO"))
        assertTrue(out.contains("ping → ok=false"))
    }

    @Test fun devTools_exportPacksTheLogsAndShares() {
        AppLog.i("H5", "导出前的一行")
        val t = tools()
        t.root().click("打包并分享")
        // Packing writes a file whose name starts with mbos-logs- and then opens a share chooser
        // from the activity.
        assertTrue(t.root().shows().contains("已打包：mbos-logs-"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(t).nextStartedActivity.action)
    }

    // ── External API host ──

    @Test fun apiProvider_answersStatusAndSend_withSwitchAndLinkChecks() {
        // The provider authority is read from the app's string resource, so the test follows
        // whatever the manifest registers.
        val uri = Uri.parse("content://" + app.getString(R.string.dev_api_authority))
        // contentResolver.call returns a Bundle; the !! fails the test if the provider returns
        // null.
        fun call(m: String, arg: String? = null) = app.contentResolver.call(uri, m, arg, null)!!
        assertEquals("未连接", call("status").getString("reason"))
        call("send", "SCROLL:HI").let { assertFalse(it.getBoolean("ok")); assertEquals("未连接开发板，无法发送", it.getString("reason")) }
        sim()
        call("send", "SCROLL:HI").let { assertTrue(it.getBoolean("ok")); assertEquals("SCROLL:HI", it.getString("sent")) }
        assertTrue("SCROLL:HI" in sent())
        // With the switch off even status answers ok=false, with the ext_api_disabled text as the
        // reason.
        Prefs.setExtApiEnabled(app, false)
        call("status").let {
            assertFalse(it.getBoolean("ok")); assertEquals(app.getString(R.string.ext_api_disabled), it.getString("reason"))
        }
    }
}
