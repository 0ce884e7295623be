package com.cyberia.mbos

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.ui.SensorPoller
import com.cyberia.mbos.util.DebugBus
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Shared by the console tests: the console over the app's simulator, with the traffic captured. */
object ConsoleTestSupport {

    /** Lines the simulator sent back, in order. */
    val replies = mutableListOf<String>()

    private val link = object : MicrobitConnection.Listener {
        override fun onData(data: String) { replies += data }
        override fun onState(state: ConnState) {}
    }

    /** Opens the console; with [connected] the simulator is linked first. Capture starts empty. */
    fun console(connected: Boolean = true): ActivityController<MainActivity> {
        ConnectionHub.disconnect()
        replies.clear()
        if (connected) ConnectionHub.connectSimulator(ApplicationProvider.getApplicationContext(), link)
        DebugBus.captureEnabled = true
        DebugBus.clear()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Gives Robolectric's default network INTERNET and VALIDATED, as on a phone that is online. */
    fun networkUp() {
        val cm = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Opens feature [id] through the console's dispatcher and runs the main looper. */
    fun open(activity: MainActivity, id: String) {
        activity.onFuncClick(id)
        idle()
    }

    /** The console the test works on; [open] sets it. */
    lateinit var a: MainActivity

    /** Opens a fresh console and feature [id] in it. */
    fun open(id: String, connected: Boolean = true): MainActivity {
        a = console(connected).get()
        open(a, id)
        return a
    }

    /** Run after each test: closes the open window, stops the pollers and drops the link. */
    fun tearDown() {
        latestDialog()?.dismiss()
        SensorPoller.stopAll()
        ConnectionHub.disconnect()
    }

    /** [v] and every view under it; by default the newest dialog's. */
    fun views(v: View = latestDialog()!!.window!!.decorView): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    /** All text the newest dialog shows, a line per view. */
    fun shown(): String = views().filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

    /** Clicks the last enabled view showing [text], or the nearest ancestor that takes clicks. */
    fun click(text: String) {
        var v: View = views().filterIsInstance<TextView>().last { it.text.toString() == text && it.isEnabled }
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        idle()
    }

    /** The activity the console started last. */
    fun started() = shadowOf(a).nextStartedActivity

    /** The newest snackbar text [activity] (by default the console) shows. */
    fun snack(activity: android.app.Activity = a): String? {
        advance(500)
        return views(activity.window.decorView).lastOrNull { it.id == com.google.android.material.R.id.snackbar_text }
            ?.let { (it as TextView).text.toString() }
    }

    /** Waits for a line that a feature's worker thread posts back to the UI thread. */
    fun awaitSent(line: String, times: Int = 1) {
        repeat(400) { if (sent().count { it == line } >= times) return; Thread.sleep(10); idle() }
        fail("$line not in ${sent()}")
    }

    /** Lines the app sent to the link (trimmed), oldest first. */
    fun sent(): List<String> = DebugBus.packets().filter { it.dir == DebugBus.Dir.TX }.map { it.text.trim() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper [ms] milliseconds forward. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    fun latestDialog() = ShadowDialog.getLatestDialog()
}
