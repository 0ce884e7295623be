package com.cyberia.mbos

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.cyberia.mbos.stubs.UpdateServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a user would, outside the test run (`mvn test -Dtest=StartApp`): the launcher,
 * then its enter button into the console, writing a PNG of each screen under target/screens/.
 * The update host's stand-in ([UpdateServer], stubs/) runs meanwhile, so the guide's update check
 * gets its answer and the guide's PNG shows the update card.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ConsoleTestSupport.networkUp()   // the host is online: the guide shows no offline card
        UpdateServer.start()
        try {
            val guide = Robolectric.buildActivity(GuideActivity::class.java, launch).setup().get()
            val card = guide.findViewById<View>(R.id.cardUpdate)
            val end = System.currentTimeMillis() + 10_000
            while (card.visibility != View.VISIBLE) {   // the check runs on its own thread
                check(System.currentTimeMillis() < end) { "the guide's update check got no answer" }
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            card.requestRectangleOnScreen(Rect(0, 0, card.width, card.height), true)
            snap(guide, "1-guide")
            guide.findViewById<View>(R.id.btnEnter).performClick()
            val next = shadowOf(guide).nextStartedActivity
            val console = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            snap(console, "2-console")
        } finally {
            UpdateServer.stop()
        }
    }

    private fun snap(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${out.path} (${activity.javaClass.simpleName})")
    }
}
