package com.cyberia.mbos

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.util.DebugBus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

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

    /** Opens feature [id] through the console's dispatcher and runs the main looper. */
    fun open(activity: MainActivity, id: String) {
        activity.onFuncClick(id)
        idle()
    }

    /** Lines the app sent to the link (trimmed), oldest first. */
    fun sent(): List<String> = DebugBus.packets().filter { it.dir == DebugBus.Dir.TX }.map { it.text.trim() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper [ms] milliseconds forward. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    fun latestDialog() = ShadowDialog.getLatestDialog()
}
