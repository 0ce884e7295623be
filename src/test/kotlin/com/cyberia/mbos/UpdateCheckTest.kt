/*
 * Robolectric tests that run the update check against the local UpdateServer and check the
 * reported version, the about-screen status text and the page that the update dialog opens. Each
 * test starts the server itself, and tearDown stops it afterwards. The check answers through a
 * callback on another thread. fetch and the status waits therefore poll through waitFor, which
 * drains the main looper so that posted results arrive. goUpdate presses the newest dialog's
 * positive button, and assertView inspects the VIEW intent this starts.
 */
package com.cyberia.mbos

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.cyberia.mbos.stubs.UpdateServer
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.UpdateChecker
import com.cyberia.mbos.util.UpdateDialog
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The update check against the stand-in update host (stubs/): the JVM resolves updates.example to
 * this machine, where [UpdateServer] serves stubs/updates/ (or a folder a test writes).
 */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /**
     * Stopping after every test releases port 443, so the next test's start can bind it again.
     */
    @After fun tearDown() = UpdateServer.stop()

    @Test fun aboutFindsNewerPreviewAndDialogOpensItsPage() {
        UpdateServer.start()
        Prefs.setChannel(ctx, UpdateChecker.CHANNEL_PREVIEW)
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val status = about.findViewById<TextView>(R.id.tvUpdateStatus)
        // The status label is filled in asynchronously, so the test polls until the result text
        // appears before it compares the whole string.
        waitFor { status.text.startsWith("发现新版本") }
        assertEquals("发现新版本 4.3.0-beta1", status.text.toString())

        goUpdate()
        assertView("https://updates.example/beta/", shadowOf(about).nextStartedActivity)

        // 没有更新页时退回 apk 地址
        UpdateDialog.show(about, fetch(UpdateChecker.CHANNEL_PREVIEW).copy(pageUrl = ""))
        // The dialog just shown is now the latest one, so the click acts on the copy that has an
        // empty pageUrl.
        goUpdate()
        assertView("https://updates.example/mbos-4.3.0-beta1.apk", shadowOf(about).nextStartedActivity)
    }

    @Test fun eachChannelReadsItsOwnFile() {
        UpdateServer.start()
        val stable = fetch(UpdateChecker.CHANNEL_STABLE)
        assertFalse(stable.available)
        assertEquals(52, stable.remoteVersionCode)
        val dev = fetch(UpdateChecker.CHANNEL_DEV)
        assertTrue(dev.available)
        assertEquals("4.3.0-dev2", dev.remoteVersionName)
        assertEquals(UpdateChecker.PAGE_URL, dev.pageUrl)   // 开发版文件没有 pageUrl
        assertEquals("https://updates.example/mbos-4.3.0-dev2.apk", dev.apkUrl)
        // An unrecognised channel name comes back as the stable channel.
        assertEquals(UpdateChecker.CHANNEL_STABLE, fetch("nightly").channel)
    }

    @Test fun failingFetchAndMalformedFileReportErrors() {
        val dir = Files.createTempDirectory("updates").toFile()
        // The JSON is cut off mid-object, so parsing fails.
        File(dir, "version-dev.json").writeText("{\"versionCode\": 60, \"versionName\": ")
        UpdateServer.start(dir)

        val bad = fetch(UpdateChecker.CHANNEL_DEV)
        assertFalse(bad.available)
        // A failed check reports remoteVersionCode -1 and a non-null error.
        assertEquals(-1, bad.remoteVersionCode)
        assertTrue(bad.error != null)

        Prefs.setChannel(ctx, UpdateChecker.CHANNEL_STABLE)
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val status = about.findViewById<TextView>(R.id.tvUpdateStatus)
        waitFor { status.text.startsWith("检查更新失败") }
        // The temp folder holds no stable file, so the server returns 404 for it and that code
        // appears in the message.
        assertEquals(about.getString(R.string.update_failed, "HTTP 404"), status.text.toString())
    }

    private fun fetch(channel: String): UpdateChecker.Info {
        var got: UpdateChecker.Info? = null
        // The callback may run later on the main looper, so got stays null until waitFor idles it.
        UpdateChecker.check(channel) { got = it }
        waitFor { got != null }
        return got!!
    }

    /** The check runs on its own thread and posts to the main looper. */
    private fun waitFor(done: () -> Boolean) {
        // Polling every 20 ms gives roughly 500 rounds before the 10-second deadline.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            // Robolectric does not run posted tasks on its own, so without idle() the result never
            // reaches the callback.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Clicking posts the resulting work, so the looper is drained afterwards to start the
     * activity.
     */
    private fun goUpdate() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertView(url: String, started: Intent) {
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
    }
}
