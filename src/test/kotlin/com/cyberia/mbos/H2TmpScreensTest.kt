package com.cyberia.mbos

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

// H2 temporary: inflate every activity layout and snap it (deleted after use).
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1800dp")
class H2TmpScreensTest {
    private fun <T : Activity> run(c: Class<T>, name: String) {
        val a = Robolectric.buildActivity(c).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val d = a.window.decorView
        val b = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888)
        d.draw(Canvas(b))
        File("/tmp/h2/shots/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    @Test fun all() {
        val list = listOf(GuideActivity::class.java, MainActivity::class.java, AboutActivity::class.java,
            ConsoleCategoryActivity::class.java, CustomFlashActivity::class.java, DeveloperActivity::class.java,
            LicenseActivity::class.java, MakeCodeActivity::class.java, PointerModeActivity::class.java,
            PreviewActivity::class.java, SettingsActivity::class.java, StabilityToolsActivity::class.java)
        val fails = mutableListOf<String>()
        for (c in list) runCatching { run(c, c.simpleName) }.onFailure { fails += "${c.simpleName}: $it"; it.printStackTrace() }
        check(fails.isEmpty()) { fails.joinToString("\n") }
    }
    @Config(qualifiers = "night-w400dp-h1800dp")
    @Test fun night() {
        run(SettingsActivity::class.java, "night-Settings")
        run(MainActivity::class.java, "night-Main")
    }
}
