/*
 * Robolectric tests that follow the app from its launcher entry through the guide into the
 * console, then drive the console against the in-app simulator link held by ConnectionHub. Most
 * tests build their activities fresh through ConsoleTestSupport.console(), which drops any old
 * link, connects the simulator and clears packet capture first, so sent() and replies only hold
 * the current test's traffic. ConnectionHub is one shared object for the whole run, so tearDown
 * disconnects it after every test. The last two tests call the hub's fan-out and the Protocol line
 * builders directly, with no activity.
 */
package com.cyberia.mbos

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.cyberia.mbos.ConsoleTestSupport.console
import com.cyberia.mbos.ConsoleTestSupport.idle
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.ui.FeatureCatalog
import com.cyberia.mbos.ui.FeatureOpener
import com.cyberia.mbos.ui.Protocol
import com.cyberia.mbos.util.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start (guide → console), the console over the simulator, and the rules the core rests on. */
@RunWith(RobolectricTestRunner::class)
class ConsoleStartTest {

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Runs after every test, passed or failed, so a simulator link opened by console() or
     * connectSimulator is not still up when the next test starts.
     */
    @After
    fun tearDown() = ConnectionHub.disconnect()

    @Test
    fun launcherIsGuideAndEnterOpensConsoleOnce() {
        // The launch intent is resolved from the manifest's launcher entry, and the next line
        // checks that this entry is the guide, not the console.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(GuideActivity::class.java.name, launch.component!!.className)

        // setup() drives the guide through create, start and resume, so the offline card's
        // visibility has already been decided when it is read.
        val guide = Robolectric.buildActivity(GuideActivity::class.java, launch).setup().get()
        assertEquals(View.VISIBLE, guide.findViewById<View>(R.id.cardOffline).visibility)   // no validated network
        // Tapping enter both starts MainActivity and marks the first launch as done, and the
        // second guide below depends on that mark.
        guide.findViewById<View>(R.id.btnEnter).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
        assertFalse(Prefs.isFirstLaunch(app))

        // Seen once: the launcher goes straight on to the console.
        val again = Robolectric.buildActivity(GuideActivity::class.java, launch).setup().get()
        // With the mark set, a guide started from the launcher forwards to the console at once and
        // finishes itself.
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)

        // Online (the manifest asks for the network state), the guide shows no offline card.
        assertTrue(app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions!!.contains(Manifest.permission.ACCESS_NETWORK_STATE))
        // networkUp gives Robolectric's default network the INTERNET and VALIDATED capabilities.
        // This guide is built without the launch intent, and only its offline card is checked.
        ConsoleTestSupport.networkUp()
        val online = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        assertEquals(View.GONE, online.findViewById<View>(R.id.cardOffline).visibility)
    }

    @Test
    fun consoleShowsLinkAndSendLineReachesBoard() {
        // Because console() connected the simulator before MainActivity was built, the status line
        // already reads connected and the connect hint is hidden.
        val main = console().get()
        assertEquals(main.getString(R.string.status_connected), main.findViewById<TextView>(R.id.tvDevState).text)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tvConnectHint).visibility)

        // sendLine reports whether the line went out. The simulator's answer is only collected
        // after idle() runs the main looper.
        assertTrue(main.sendLine(Protocol.info()))
        idle()
        // sent() trims each captured TX packet, so the line ending is dropped before the
        // comparison.
        assertEquals("INFO", ConsoleTestSupport.sent().last())
        assertTrue(ConsoleTestSupport.replies.any { it.startsWith("INFO:") })

        ConnectionHub.disconnect()   // as the developer page or the simulator overlay does it
        idle()
        assertEquals(main.getString(R.string.status_disconnected), main.findViewById<TextView>(R.id.tvDevState).text)
        assertEquals(main.getString(R.string.drawer_state_disconnected), main.findViewById<TextView>(R.id.tvDrawerState).text)
        // While unlinked, sendLine refuses and returns false.
        assertFalse(main.sendLine(Protocol.info()))
        // A disconnect the user asked for is not taken for a drop: nothing reconnects.
        ConsoleTestSupport.advance(3000)
        // advance only runs the main-looper tasks that fall due within those 3000 ms, so this
        // covers any reconnect scheduled in that window.
        assertFalse(ConnectionHub.isConnected())
    }

    @Test
    fun categoryRowOpensCategoryPageAndItsResultOpensFeature() {
        val controller = console()
        val main = controller.get()
        val list = main.findViewById<android.widget.LinearLayout>(R.id.funcList)
        // The list has one row per Category entry, in declaration order, so a row's index equals
        // its category's ordinal, and getChildAt(CODE.ordinal) is the CODE row.
        assertEquals(FeatureCatalog.Category.entries.size, list.childCount)
        list.getChildAt(FeatureCatalog.Category.CODE.ordinal).performClick()
        // nextStartedActivity takes the recorded intent off the queue, so each later call sees
        // only newer starts.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(FeatureCatalog.Category.CODE.key, started.getStringExtra(ConsoleCategoryActivity.EXTRA_CATEGORY))

        // The page is built from the exact intent the console sent, so it reads EXTRA_CATEGORY as
        // the console wrote it.
        val page = Robolectric.buildActivity(ConsoleCategoryActivity::class.java, started).setup().get()
        val rows = page.findViewById<android.widget.LinearLayout>(R.id.funcList)
        // Other views can lie between the feature rows, so only a lower bound on the child count
        // is checked. Child 0 is still the category's first feature.
        assertTrue(rows.childCount >= FeatureCatalog.byCategory(FeatureCatalog.Category.CODE).size)
        rows.getChildAt(0).performClick()
        // resultIntent is whatever the page passed to setResult when the row was tapped.
        val result = shadowOf(page).resultIntent
        assertEquals(FeatureCatalog.byCategory(FeatureCatalog.Category.CODE)[0].id,
            result.getStringExtra(ConsoleCategoryActivity.EXTRA_FEATURE_ID))

        // "preview" starts a screen: hand the page's result back and the console opens it.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK,
            Intent().putExtra(ConsoleCategoryActivity.EXTRA_FEATURE_ID, "preview"))
        // receiveResult delivers the result to the console's onActivityResult, and idle() lets any
        // opening it posts run.
        idle()
        assertEquals(PreviewActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Other parts of the app open features by id through the console's registered opener.
        assertTrue(FeatureOpener.open("preview"))
        idle()
        assertEquals(PreviewActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun quickSlotsEditPersistAndOpen() {
        val main = console().get()
        val row = main.findViewById<android.widget.LinearLayout>(R.id.quickRow)
        // The console shows exactly two quick slots.
        assertEquals(2, row.childCount)
        main.findViewById<View>(R.id.btnEditQuick).performClick()
        // The edit sheet is shown as a dialog, so once the looper has run, latestDialog() finds
        // it.
        idle()
        // The sheet assigns a tapped feature to the active (first) slot and saves at once.
        val sheet = ConsoleTestSupport.latestDialog()
        val title = FeatureCatalog.FEATURES.first { it.id == "preview" }.title
        val item = findText(sheet.window!!.decorView, title)!!
        (item.parent as View).let { if (it.isClickable) it.performClick() else item.performClick() }
        idle()
        // Slot 0 is the first slot. It is saved straight away, with no confirm step.
        assertEquals("preview", Prefs.getQuickSlots(app)[0])
        assertEquals(title, row.getChildAt(0).findViewById<TextView>(R.id.tvTitle).text)
        row.getChildAt(0).performClick()
        assertEquals(PreviewActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun hubFansOutToEveryListenerAndReportsDrop() {
        val states = mutableListOf<Boolean>()
        val data = mutableListOf<String>()
        // This listener throws on every callback and is added before the simulator's own listener,
        // so the data and states collected below prove that the hub still reaches listeners after
        // one fails.
        val failing = object : MicrobitConnection.Listener {
            override fun onData(data: String) = error("a failing listener must not stop the others")
            override fun onState(state: ConnState) = error("a failing listener must not stop the others")
        }
        ConnectionHub.addListener(failing)
        // connectSimulator takes its own listener in addition to those registered through
        // addListener.
        ConnectionHub.connectSimulator(app, object : MicrobitConnection.Listener {
            override fun onData(d: String) { data += d }
            override fun onState(state: ConnState) { states += state.connected }
        })
        ConnectionHub.send(Protocol.info())
        idle()
        assertTrue(data.any { it.startsWith("INFO:") })
        // debugSimulateDrop ends the link as a loss rather than a requested disconnect, and
        // listeners see it as a disconnected state.
        ConnectionHub.debugSimulateDrop()
        idle()
        // Exactly one connected state and then one disconnected state arrive: nothing is repeated
        // and nothing reconnects.
        assertEquals(listOf(true, false), states)
        assertFalse(ConnectionHub.isConnected())
        // The throwing listener is taken off the shared hub so that it does not reach later tests.
        ConnectionHub.removeListener(failing)
    }

    @Test
    fun protocolLines() {
        // The scroll text is trimmed, so " Hi " becomes Hi.
        assertEquals("SCROLL:Hi\n", Protocol.scroll(" Hi "))
        // Each row becomes a string of 1 and 0 cells, and the rows are joined by commas.
        assertEquals("SHOW:10,01\n", Protocol.show(arrayOf(booleanArrayOf(true, false), booleanArrayOf(false, true))))
        // Brightness is clamped, so 12 is sent as 9.
        assertEquals("BRIGHT:9\n", Protocol.brightness(12))
        // A false state is written as 0.
        assertEquals("PLOT:1,2,0\n", Protocol.plot(1, 2, false))
        // custom passes an already newline-terminated line through unchanged.
        assertEquals("CLEAR\n", Protocol.custom("CLEAR\n"))
        // The version is taken from the "MB-OS v" field of the pipe-separated INFO reply.
        assertEquals("4.0.0", Protocol.parseMbosVersion("INFO:MicroPython v2.1.1|MB-OS v4.0.0|micro:bit V2"))
        // Components compare as numbers, so 1.9 is older than 1.10 even though "1.9" sorts after
        // "1.10" as text.
        assertTrue(Protocol.isOlder("1.9", "1.10"))
        // An extra .0 does not make the shorter version older.
        assertFalse(Protocol.isOlder("1.5", "1.5.0"))
    }

    /**
     * Searches depth-first in child order, returns the first TextView whose text matches exactly,
     * or null if there is none.
     */
    private fun findText(v: View, text: String): View? {
        if (v is TextView && v.text.toString() == text) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), text)?.let { return it }
        return null
    }
}
