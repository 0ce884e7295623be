/*
 * Robolectric tests for the developer page, the stability tools page and a console category page.
 * Every activity is built through open() or added to opened, so close() can pause, stop and
 * destroy each of them after the test. Before each test a shared listener, ear, is registered on
 * ConnectionHub and records every data line and every connected flag, so tests can check what the
 * simulator or an injected line delivered. Packet capture is switched on and cleared at the same
 * time, so sent() sees only this test's TX lines. Dialog contents are read through
 * ScreenTestSupport, and the update tests run against the local UpdateServer stub, which close()
 * stops.
 */
package com.cyberia.mbos

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.cyberia.mbos.ScreenTestSupport.dialogText
import com.cyberia.mbos.ScreenTestSupport.idle
import com.cyberia.mbos.ScreenTestSupport.latestDialog
import com.cyberia.mbos.ScreenTestSupport.waitFor
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.ble.SimulatorConnection
import com.cyberia.mbos.stubs.UpdateServer
import com.cyberia.mbos.ui.FeatureCatalog
import com.cyberia.mbos.ui.FirmwareScript
import com.cyberia.mbos.ui.MicrobitGames
import com.cyberia.mbos.util.AnrWatchdog
import com.cyberia.mbos.util.AutoReconnect
import com.cyberia.mbos.util.DebugBus
import com.cyberia.mbos.util.Prefs
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings

/** The developer page, the stability tools page and a console category page. */
@RunWith(RobolectricTestRunner::class)
class DeveloperTest {

    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Controllers for the activities opened in this test, which close() destroys.
     */
    private val opened = mutableListOf<ActivityController<*>>()
    private val heard = mutableListOf<String>()
    private val states = mutableListOf<Boolean>()
    /**
     * Added to the hub in reset and removed in close, so the two lists only ever hold the current
     * test's traffic.
     */
    private val ear = object : MicrobitConnection.Listener {
        override fun onData(data: String) { heard += data }
        override fun onState(state: ConnState) { states += state.connected }
    }

    @Before fun reset() {
        // The link is dropped before ear is added, so the state change from closing an old link is
        // not recorded in states.
        ConnectionHub.disconnect()
        // Cancels any reconnect an earlier test left pending, so it cannot link the hub in the
        // middle of this test.
        AutoReconnect.cancel()
        ConnectionHub.addListener(ear)
        DebugBus.captureEnabled = true
        DebugBus.clear()
        ScreenTestSupport.resetFileProvider()
    }

    @After fun close() {
        UpdateServer.stop()
        ConnectionHub.removeListener(ear)
        // runCatching keeps one activity that fails to tear down from stopping the rest being
        // destroyed.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
    }

    /**
     * A null intent leaves Robolectric to build its default intent for the class.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().also { opened += it }.get()

    private fun dev() = open(DeveloperActivity::class.java)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    /**
     * Reads the first item of the primary clip. The !! throws if nothing was copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    private fun sent() = DebugBus.packets().filter { it.dir == DebugBus.Dir.TX }.map { it.text.trim() }
    private fun positive() { latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    // ── Developer ──

    @Test fun dev_infoAndDiagnosticsCopy() {
        val d = dev()
        // tvInfo begins with the build's version name and code, followed by the bundled MB-OS
        // version line.
        assertTrue(text(d, R.id.tvInfo).startsWith("4.2.7-dev (code 53)\n固件版本：MB-OS v4.0.0"))
        assertTrue(text(d, R.id.tvInfo).contains(d.packageName))
        click(d, R.id.btnCopyDiag)
        // The diagnostics copy is the info text and the connection text joined by a blank line.
        assertEquals("${text(d, R.id.tvInfo)}\n\n${text(d, R.id.tvConn)}", clip())
    }

    @Test fun dev_listsUsbAndBondedDevices() {
        val d = dev()
        click(d, R.id.btnListUsb)
        assertTrue(dialogText().contains("未检测到 USB 设备"))
        // Once a device is plugged in, the USB listing prints its vendor and product ids and marks
        // it as a likely board.
        ScreenTestSupport.plugMicrobit(app)
        click(d, R.id.btnListUsb)
        assertTrue(dialogText().contains("VID=d28 PID=204  ← 像 micro:bit（有线可用）"))
        click(d, R.id.btnListBle)
        assertTrue(dialogText().contains("已配对蓝牙设备"))
    }

    @Test fun dev_rawSendAndPresetCommands_goToTheLinkOnlyWhenConnected() {
        val d = dev()
        d.findViewById<EditText>(R.id.etCmd).setText("SCROLL:hi")
        click(d, R.id.btnSend)
        // With no link, the raw line is only logged. It is never captured as TX.
        assertEquals(emptyList<String>(), sent())
        assertTrue(text(d, R.id.tvLog).endsWith("SCROLL:hi"))
        // Linking the simulator for real makes the same send reach the link.
        click(d, R.id.btnSimConnectReal)
        click(d, R.id.btnSend)
        val presets = d.findViewById<LinearLayout>(R.id.containerCommands)
        // There are 11 preset rows. Row 0 and row 5 send the two preset lines that follow the raw
        // line in the expected list.
        assertEquals(11, presets.childCount)
        presets.getChildAt(0).performClick(); presets.getChildAt(5).performClick()
        assertEquals(listOf("SCROLL:hi", "SCROLL:你好", "BRIGHT:5"), sent())
        // The simulator answers the BRIGHT preset, and ear records that reply.
        assertTrue(heard.contains("OK:BRIGHT\n"))
    }

    @Test fun dev_injectsRxLinesAndInfoReplies() {
        val d = dev()
        d.findViewById<EditText>(R.id.etMock).setText("A:1|B:0")
        // Injected lines go to the hub's listeners as received data without any link: the
        // free-form mock line first, then the full INFO reply and then the bare one, which has no
        // MB-OS field.
        click(d, R.id.btnInject)
        click(d, R.id.btnInjectInfo)
        // snack runs the looper 500 ms forward, then reads the newest snackbar text.
        assertEquals(d.getString(R.string.dev_mock_injected, "INFO:MicroPython 2.1.1|MB-OS v4.0.0|micro:bit V2"), ConsoleTestSupport.snack(d))
        click(d, R.id.btnInjectInfoBare)
        assertEquals(listOf("A:1|B:0", "INFO:MicroPython 2.1.1|MB-OS v4.0.0|micro:bit V2",
            "INFO:MicroPython 2.1.1|micro:bit V2"), heard)
        // The log lists its lines oldest first, so the first injected line leads it.
        assertTrue(text(d, R.id.tvLog).startsWith("A:1|B:0\n"))
    }

    @Test fun dev_showsAndCopiesFirmwareAndGameScripts() {
        val d = dev()
        click(d, R.id.btnViewFirmware)
        assertTrue(dialogText().contains(FirmwareScript.script.take(40)))
        // The positive button copies the whole firmware script, not only the part shown.
        positive()
        assertEquals(FirmwareScript.script, clip())
        val games = d.findViewById<LinearLayout>(R.id.containerGames)
        assertEquals(MicrobitGames.presets.size, games.childCount)
        // There is one child per game preset with nothing in between, so child 2 is the BRICKS
        // preset.
        games.getChildAt(2).performClick(); idle()
        assertTrue(dialogText().contains(MicrobitGames.BRICKS.take(40)))
    }

    @Test fun dev_updateCheckAndChannelChange() {
        UpdateServer.start()
        val d = dev()
        d.findViewById<View>(R.id.btnDebugUpdate).performClick()
        assertEquals(d.getString(R.string.dev_update_running), text(d, R.id.tvUpdateResult))
        // The check runs off the main thread: the result text reads running until the button is
        // enabled again, and waitFor polls for that.
        waitFor { d.findViewById<Button>(R.id.btnDebugUpdate).isEnabled }
        assertTrue(text(d, R.id.tvUpdateResult).contains("4.3.0-dev2 (code 55)"))
        d.findViewById<com.cyberia.mbos.ui.UpdateChannelPicker>(R.id.channelPicker).getChildAt(1).performClick()
        val popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        // Item 0 of the channel popup selects stable, which saves the channel and starts a fresh
        // check against the stub.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        assertEquals("stable", Prefs.getChannel(d))
        assertEquals(d.getString(R.string.dev_update_running), text(d, R.id.tvUpdateResult))
        waitFor { d.findViewById<Button>(R.id.btnDebugUpdate).isEnabled }
        assertTrue(text(d, R.id.tvUpdateResult).contains("4.2.6 (code 52)"))
    }

    @Test fun dev_protocolSelfCheckAndFakeStates() {
        val d = dev()
        click(d, R.id.btnSelfCheck)
        // The self-check writes its pass tally as the log's last line.
        assertTrue(text(d, R.id.tvLog).endsWith("12 / 12"))
        // These two buttons only push a connected state and then a disconnected state to the
        // listeners.
        click(d, R.id.btnSimConnect); click(d, R.id.btnSimDisconnect)
        assertEquals(listOf(true, false), states)
    }

    @Test fun dev_simulatorLinkAndOverlay() {
        val d = dev()
        click(d, R.id.btnSimConnectReal)
        // The real simulator link is a SimulatorConnection held as the hub's current connection.
        assertTrue(ConnectionHub.current is SimulatorConnection && ConnectionHub.isConnected())
        val off = d.getString(R.string.dev_simulator_off)
        // The status joins the overlay state, here off, with the link state.
        assertEquals(d.getString(R.string.dev_simulator_status, off, d.getString(R.string.dev_simulator_connected)),
            text(d, R.id.tvSimulatorStatus))
        click(d, R.id.btnSimDisconnectReal)
        assertFalse(ConnectionHub.isConnected())
        assertEquals(d.getString(R.string.dev_simulator_status, off, d.getString(R.string.dev_simulator_idle)),
            text(d, R.id.tvSimulatorStatus))
        ShadowSettings.setCanDrawOverlays(true)
        // With overlay permission granted, the overlay button starts SimulatorService.
        click(d, R.id.btnSimOverlay)
        assertEquals(SimulatorService::class.java.name, shadowOf(d).nextStartedService.component!!.className)
    }

    @Test fun dev_pageLinks() {
        val d = dev()
        mapOf(R.id.btnOpenConsole to MainActivity::class.java, R.id.btnOpenPreview to PreviewActivity::class.java,
            R.id.btnOpenCustomFlash to CustomFlashActivity::class.java, R.id.btnOpenAbout to AboutActivity::class.java,
            R.id.btnOpenDevTools to com.cyberia.mbos.dev.DevToolsActivity::class.java,
            R.id.btnOpenGuide to GuideActivity::class.java).forEach { (id, cls) ->
            click(d, id); assertEquals(cls.name, shadowOf(d).nextStartedActivity.component!!.className)
        }
    }

    @Test fun dev_assetListingAndResets() {
        val d = dev()
        click(d, R.id.btnListAssets)
        assertTrue(dialogText().let { it.contains("games") && it.contains("micropython-microbit-v2-base.hex") })
        // The first-launch flag is cleared first, so the reset button has something to undo.
        Prefs.markLaunched(d)
        click(d, R.id.btnResetFirstLaunch)
        assertTrue(Prefs.isFirstLaunch(d))
        Prefs.setCachedUpdate(d, Prefs.UpdateCache(true, "u", "p", "9", "n", "t"))
        click(d, R.id.btnClearUpdateCache)
        assertNull(Prefs.getCachedUpdate(d))
        Prefs.setDevMode(d, true)
        click(d, R.id.btnDisableDev)
        // Turning dev mode off also finishes the developer page.
        assertFalse(Prefs.isDevMode(d)); assertTrue(d.isFinishing)
    }

    @Test fun dev_switches_debugConsolePacketCaptureAnrWatchdog() {
        val d = dev()
        ShadowSettings.setCanDrawOverlays(true)
        // Setting isChecked fires the switch's listener, just as a tap would.
        d.findViewById<MaterialSwitch>(R.id.swDebugConsole).isChecked = true; idle()
        assertEquals(DebugConsoleService::class.java.name, shadowOf(d).nextStartedService.component!!.className)
        // Started, not yet created: the switch stays ON and nothing asks the console to stop.
        assertTrue(d.findViewById<MaterialSwitch>(R.id.swDebugConsole).isChecked)
        assertNull(shadowOf(d).nextStartedService)
        d.findViewById<MaterialSwitch>(R.id.swPacketCapture).isChecked = true
        // The capture switch writes the preference and DebugBus.captureEnabled together, in both
        // directions.
        assertTrue(Prefs.isPacketCapture(d) && DebugBus.captureEnabled)
        d.findViewById<MaterialSwitch>(R.id.swPacketCapture).isChecked = false
        assertFalse(Prefs.isPacketCapture(d) || DebugBus.captureEnabled)
        Prefs.setDevMode(d, true)
        // Dev mode is switched on before the watchdog switch, and the check reads both the
        // preference and AnrWatchdog.isEnabled.
        d.findViewById<MaterialSwitch>(R.id.swAnrWatchdog).isChecked = true
        assertTrue(Prefs.isAnrWatchdog(d) && AnrWatchdog.isEnabled(d))
        d.findViewById<MaterialSwitch>(R.id.swAnrWatchdog).isChecked = false
        assertFalse(Prefs.isAnrWatchdog(d))
    }

    @Test fun dev_dropDrillBuildInfoAndCrashDrillPrompt() {
        val d = dev()
        click(d, R.id.btnSimConnectReal)
        click(d, R.id.btnDropDrill)
        // The drop drill asks for confirmation first, and only the positive button drops the link.
        positive()
        assertFalse(ConnectionHub.isConnected())
        assertTrue(states.last() == false)
        click(d, R.id.btnBuildInfo)
        assertTrue(dialogText().contains("版本名：4.2.7-dev\n版本号：53"))
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.btnForceCrash).visibility)
        click(d, R.id.btnForceCrash)
        // Only the prompt is checked here. The looper clock is never advanced afterwards.
        assertTrue(dialogText().contains("将在 1.5 秒后抛出未捕获异常"))
    }

    // ── StabilityTools ──

    @Test fun stabilityTools_cardsOpenTheirDialogs() {
        // The extras supply the board's MB-OS and MicroPython versions, which the firmware
        // comparison card reports against the app's bundled firmware.
        val s = open(StabilityToolsActivity::class.java, Intent(app, StabilityToolsActivity::class.java)
            .putExtra(StabilityToolsActivity.EXTRA_MBOS, "3.2.0").putExtra(StabilityToolsActivity.EXTRA_MPY, "2.1.1"))
        click(s, R.id.cardSelfCheck)
        assertTrue(dialogText().let { it.contains("启动自检") && it.contains("蓝牙已开启") })
        click(s, R.id.cardFaq)
        assertTrue(dialogText().contains("连不上 micro:bit？"))
        click(s, R.id.cardFwCompare)
        assertTrue(dialogText().let { it.contains("3.2.0") && it.contains("板载固件旧于 App 内置版本") })
    }

    @Test fun stabilityTools_indicatorFollowsBluetoothPermissionsAndLink() {
        val c = Robolectric.buildActivity(StabilityToolsActivity::class.java).setup().also { opened += it }
        // Reads the first TextView of every other child of llSteps, which holds the step markers,
        // and skips the children that lie between them.
        fun dots() = c.get().findViewById<ViewGroup>(R.id.llSteps).let { row ->
            (0 until row.childCount step 2).map { ((row.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString() }
        }
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        // Pausing and resuming makes the page read Bluetooth, permission and link state again.
        c.pause().resume()
        assertEquals(listOf("1", "2", "3"), dots())
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(
            android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        ConnectionHub.connectSimulator(app, ear)
        c.pause().resume()
        // With Bluetooth on, both permissions granted and a link up, the first two steps turn to
        // ticks and the third still shows its number.
        assertEquals(listOf("✓", "✓", "3"), dots())
    }

    // ── ConsoleCategory ──

    @Test fun consoleCategory_listsOneCategoryAndReturnsThePick() {
        val cat = FeatureCatalog.Category.GAME
        val c = Robolectric.buildActivity(ConsoleCategoryActivity::class.java,
            ConsoleCategoryActivity.intent(app, cat)).setup().also { opened += it }
        val list = c.get().findViewById<LinearLayout>(R.id.funcList)
        val games = FeatureCatalog.byCategory(cat)
        // Feature rows sit at even indices with one view between each pair, so n features give
        // 2n−1 children, and child 2 is the second feature.
        assertEquals(games.size * 2 - 1, list.childCount)
        assertEquals(cat.title, (c.get().findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar)).title)
        list.getChildAt(2).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).resultCode)
        assertEquals(games[1].id, shadowOf(c.get()).resultIntent.getStringExtra(ConsoleCategoryActivity.EXTRA_FEATURE_ID))
        // Picking a row sets RESULT_OK with the feature's id and finishes the page.
        assertTrue(c.get().isFinishing)
    }
}
