/*
 * Tests the sensor features by opening each one by id through ConsoleTestSupport and checking two
 * things: that its window shows the expected text, and that READ is sent on open, sent again after
 * the interval, and no longer sent once the dialog is dismissed. The last three tests skip the
 * window. They build ThermometerListener, ShakeCountListener and DropTestListener directly,
 * passing Ref holders and TextViews that the listener writes into. They then feed each listener
 * snapshots made by snap and read back the views and the commands sent. The console is kept in
 * ConsoleTestSupport.a and torn down after each test.
 */
package com.cyberia.mbos

import android.widget.TextView
import com.cyberia.mbos.ConsoleTestSupport.a
import com.cyberia.mbos.ConsoleTestSupport.advance
import com.cyberia.mbos.ConsoleTestSupport.click
import com.cyberia.mbos.ConsoleTestSupport.idle
import com.cyberia.mbos.ConsoleTestSupport.open
import com.cyberia.mbos.ConsoleTestSupport.sent
import com.cyberia.mbos.ConsoleTestSupport.shown
import com.cyberia.mbos.ui.DropTestListener
import com.cyberia.mbos.ui.M3Kit
import com.cyberia.mbos.ui.SensorSnapshot
import com.cyberia.mbos.ui.ShakeCountListener
import com.cyberia.mbos.ui.ThermometerListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.jvm.internal.Ref

/**
 * The SENSOR features of the console. Each polls the board with READ while its window is open; the
 * READ replies are parsed by SensorPoller as it is written, so the tests check the window and the
 * polling, and the joined listeners are driven with snapshots directly.
 */
@RunWith(RobolectricTestRunner::class)
class SensorConsoleTest {

    /**
     * Each test sets ConsoleTestSupport.a afresh, so the shared support state is handed to its own
     * tearDown here.
     */
    @After
    fun tearDown() = ConsoleTestSupport.tearDown()

    /** Opens [id], checks its window shows [text] and that it polls READ again after [ms]. */
    private fun polls(id: String, text: String, ms: Long = 1000) {
        // Opening the feature must already send the first READ, checked just below as the last
        // command sent.
        open(id)
        assertTrue("$id: ${shown()}", shown().contains(text))
        assertEquals(id, "READ", sent().last())
        // Moves the main looper's clock by one interval, so a poll scheduled there must have fired
        // and added a second READ.
        advance(ms)
        assertTrue(id, sent().count { it == "READ" } >= 2)
        ConsoleTestSupport.latestDialog()!!.dismiss()
        // Lets the dismiss callbacks run before counting, so a poll cancelled on close has been
        // removed by then.
        idle()
        val n = sent().size
        // Every command counts here, not only READ, so anything sent after closing makes the test
        // fail.
        advance(ms)
        assertEquals("$id stops polling once closed", n, sent().size)
    }

    /**
     * Only a, t, x and g vary. The other positions of SensorSnapshot are fixed at false, null or 0
     * for every snapshot these tests send.
     */
    private fun snap(a: Boolean = false, t: Double? = null, x: Int? = null, g: String? = null) =
        SensorSnapshot(a, false, t, null, x, 0, 0, null, g)

    /**
     * Each of these uses the default 1000 ms interval and a fragment of text that the feature's
     * window shows before any reading arrives.
     */
    @Test fun compassPolls() = polls("compass", "---°")
    @Test fun gesturePolls() = polls("gesture", "累计：--")
    @Test fun sensorPolls() = polls("sensor", "加速度")
    @Test fun dashboardPollsAllFields() = polls("dashboard", "朝向")
    @Test fun thermometerPolls() = polls("thermometer", "切换为 °F")
    @Test fun lightPolls() = polls("light", "等待读数…")
    @Test fun levelPolls() = polls("level", "倾斜中…")
    @Test fun buttonsPoll() = polls("buttons", "按钮 A")
    @Test fun compassRosePolls() = polls("compassrose", "北")
    @Test fun shakeCountPolls() = polls("shakecount", "目标 20")
    @Test fun gestureLogPolls() = polls("gesturelog", "各手势次数：--")
    @Test fun dropTestPolls() = polls("droptest", "待机")
    @Test fun tempChartPolls() = polls("tempchart", "--.- °C")
    @Test fun motionDetectorPolls() = polls("motiondetector", "中灵敏")
    @Test fun sensorTestPolls() = polls("sensortest", "0/5")

    /**
     * The logger has no polls check. It is started and stopped at once, and its summary is
     * expected to report zero samples.
     */
    @Test
    fun loggerStartsAndStopsRecording() {
        open("logger")
        assertEquals("READ", sent().last())
        click("开始记录")
        assertTrue(shown().contains("停止并保存"))
        click("停止并保存")
        assertTrue(shown().contains("采样 0 条"))
    }

    @Test
    fun sensorFeaturesNeedTheLink() {
        // A console without a link must refuse the feature: no new dialog appears and nothing is
        // sent.
        a = ConsoleTestSupport.console(connected = false).get()
        val before = ConsoleTestSupport.latestDialog()
        ConsoleTestSupport.open(a, "compass")
        assertSame(before, ConsoleTestSupport.latestDialog())
        assertTrue(sent().isEmpty())
    }

    @Test
    fun thermometerKeepsStatsAndAlarmsOncePerCrossing() {
        a = ConsoleTestSupport.console().get()
        val big = TextView(a)
        val stats = TextView(a)
        val fahrenheit = Ref.BooleanRef()
        val listener = ThermometerListener(a, Ref.ObjectRef(), Ref.ObjectRef(), Ref.DoubleRef(), Ref.IntRef(),
            big, fahrenheit, stats, Ref.BooleanRef())
        // The null reading is left out of the stats. Min 20.0 and max 47.0 come from the five
        // numbers, and the mean is (20+46+47+30+45)/5 = 188/5 = 37.6.
        for (t in listOf(20.0, 46.0, 47.0, null, 30.0, 45.0)) listener(snap(t = t))
        idle()
        assertEquals("45.0 °C", big.text.toString())
        assertEquals("最低 20.0°C  最高 47.0°C  均值 37.6°C", stats.text.toString())
        // Two alarms are expected: one when 46 follows 20, and one when 45 follows 30. 47 right
        // after 46 adds none, because the alarm only sounds on a crossing.
        assertEquals(2, sent().count { it == "TONE:1600,400" })
        fahrenheit.element = true
        // With the Fahrenheit flag set, 25 °C shows as 25 × 9/5 + 32 = 77.0 °F.
        listener(snap(t = 25.0)); idle()
        assertEquals("77.0 °F", big.text.toString())
    }

    @Test
    fun shakeCountReachesTargetOnce() {
        a = ConsoleTestSupport.console().get()
        val big = TextView(a)
        val count = Ref.IntRef()
        val target = Ref.IntRef().apply { element = 2 }
        val listener = ShakeCountListener(M3Kit.ShakeGate(), count, System.currentTimeMillis(), a, big, TextView(a),
            Ref.BooleanRef(), target)
        // A tap gesture is not a shake and leaves the count at 0.
        listener(snap(g = "tap"))
        listener(snap(g = "shake"))
        listener(snap(g = "shake"))   // inside the 700 ms gate: not counted
        // The wait is real time, just past the 700 ms gate, because ShakeGate is passed the
        // wall-clock start time.
        Thread.sleep(710)
        listener(snap(g = "shake"))
        Thread.sleep(710)
        listener(snap(g = "shake"))
        idle()
        // Count trace: 1 from the first shake, the gated shake skipped, 2 after the first wait, 3
        // after the second. Target 2 is reached once, so exactly one target tone is sent.
        assertEquals("3", big.text.toString())
        assertEquals(1, sent().count { it == "TONE:1568,400" })
    }

    @Test
    fun dropTestRecordsFallAndImpact() {
        a = ConsoleTestSupport.console().get()
        val big = TextView(a)
        val log = TextView(a)
        val records = mutableListOf<String>()
        val listener = DropTestListener(a, Ref.BooleanRef(), Ref.LongRef(), Ref.DoubleRef(), big, records, log)
        listener(snap(g = "freefall")); idle()
        assertEquals("下落中…", big.text.toString())
        // A second free-fall snapshot must not start a second record or add a tone.
        listener(snap(g = "freefall", x = 40))
        listener(snap(x = 3000)); idle()
        // The landing snapshot carries the impact.
        assertTrue(records.single(), records.single().endsWith("冲击 3000 mg"))
        // Exactly two tones across the fall and the landing, in this order.
        assertEquals(listOf("TONE:300,80", "TONE:220,250"), sent().filter { it.startsWith("TONE") })
    }
}
