/*
 * Exercises the automation features of the console. Each test opens one feature by id through
 * ConsoleTestSupport, then checks shown text, lines sent to the board, snack messages, stored
 * Prefs or the started activity. Board replies come from the simulator, either sent with sendLine
 * or, for gestures, handed straight to the running SensorPoller instances. Repeats are driven with
 * advance(), and the gesture gaps with real Thread.sleep calls. tearDown resets the shared console
 * state after every test.
 */
package com.cyberia.mbos

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.cyberia.mbos.ConsoleTestSupport.a
import com.cyberia.mbos.ConsoleTestSupport.advance
import com.cyberia.mbos.ConsoleTestSupport.awaitSent
import com.cyberia.mbos.ConsoleTestSupport.click
import com.cyberia.mbos.ConsoleTestSupport.idle
import com.cyberia.mbos.ConsoleTestSupport.open
import com.cyberia.mbos.ConsoleTestSupport.sent
import com.cyberia.mbos.ConsoleTestSupport.shown
import com.cyberia.mbos.ConsoleTestSupport.snack
import com.cyberia.mbos.ConsoleTestSupport.started
import com.cyberia.mbos.ConsoleTestSupport.views
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ui.CommandSeqStore
import com.cyberia.mbos.ui.SensorPoller
import com.cyberia.mbos.ui.SensorSnapshot
import com.cyberia.mbos.util.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AUTO features of the console (category 自动化), each opened by id over the simulator. */
@RunWith(RobolectricTestRunner::class)
class AutoConsoleTest {

    @After
    fun tearDown() = ConsoleTestSupport.tearDown()

    /**
     * Picks the input by its hint text, so a changed hint breaks these tests; first() fails when
     * no input matches.
     */
    private fun type(hint: String, value: String) =
        views().filterIsInstance<EditText>().first { it.hint?.toString() == hint }.setText(value)

    @Test
    fun shakeButtonPollsTheBoard() {
        open("shakebutton")
        assertTrue(shown().contains("触发次数"))
        assertTrue("READ" in sent())
    }

    @Test
    fun gestureLockStartsLearningAndPolls() {
        open("gesturelock")
        assertTrue(shown().contains("学习模式"))
        assertTrue("READ" in sent())
    }

    /** Hands the running pollers a snapshot with gesture [g], as if the board had answered READ (its parse keys are hidden). */
    private fun gesture(g: String?) {
        // Reads the private static ACTIVE set by reflection and calls each poller's onSnapshot
        // directly; every argument but the gesture is false or null.
        @Suppress("UNCHECKED_CAST")
        val active = SensorPoller::class.java.getDeclaredField("ACTIVE").apply { isAccessible = true }.get(null) as Set<SensorPoller>
        active.forEach { it.onSnapshot?.invoke(SensorSnapshot(false, false, null, null, null, null, null, null, g)) }
        idle()
    }

    @Test
    fun gestureLockCountsTheSameGestureAgainAfterIdleAndAfterReset() {
        open("gesturelock")
        // The null snapshot and the 810 ms sleep separate two shakes, so both count.
        gesture("shake"); gesture(null)
        Thread.sleep(810)
        gesture("shake")
        // The label names the next gesture to make: after two counted shakes it reads the third,
        // with one still to go.
        assertTrue(shown().contains("第 3 个手势（还要 1 个）"))
        click("重新学习手势")
        // After relearning, one shake counts again once the same wait has passed, so the label
        // reads the second gesture.
        Thread.sleep(810)
        gesture("shake")
        assertTrue(shown().contains("第 2 个手势（还要 2 个）"))
    }

    @Test
    fun linkMonitorCountsADrop() {
        open("linkmonitor")
        assertTrue(shown().contains("方式：内置模拟器"))
        // A disconnect through ConnectionHub shows as offline and raises the drop count to 1.
        ConnectionHub.disconnect()
        idle()
        assertTrue(shown().contains("离线"))
        assertTrue(shown().contains("断线次数：1"))
    }

    @Test
    fun commandSeqAddsAndRunsSteps() {
        open("commandseq")
        type("指令，如 SHOW:00100,01110,11111,01110,00100", "SCROLL:Hi")
        click("＋ 添加步骤")
        // A step added with no delay shows the default 500 ms.
        assertTrue(shown().contains("1. SCROLL:Hi  ⏱500ms"))
        click("按序执行")
        awaitSent("SCROLL:Hi")
    }

    @Test
    fun quickPanelSavesPicksAndOpensFromTheGrid() {
        open("quickpanel")
        click("打开面板")
        // Opening the panel with nothing chosen is refused with a snack.
        assertEquals("先勾选几个常用功能", snack())
        click("连接哨兵")
        // Ticking the link monitor stores its id in the quick panel set.
        assertEquals(setOf("linkmonitor"), Prefs.getQuickPanel(a))
        assertTrue(shown().contains("已选 1 项"))
        click("打开面板")
        // In the opened grid the same label opens that feature.
        click("连接哨兵")
        assertTrue(shown().contains("方式：内置模拟器"))
    }

    @Test
    fun logStreamShowsWhatTheBoardSends() {
        open("logstream")
        // The simulator answers INFO with a MicroPython line, which the stream shows after a left
        // arrow.
        a.sendLine("INFO\n")
        idle()
        assertTrue(shown().contains("← INFO:MicroPython"))
    }

    @Test
    fun idleBotPollsTheBoard() {
        open("idlebot")
        assertTrue(shown().contains("待机"))
        assertTrue("READ" in sent())
    }

    @Test
    fun pointerStartsPointerMode() {
        open("pointer")
        assertEquals(PointerModeActivity::class.java.name, started().component?.className)
    }

    @Test
    fun customSendsTheTypedLine() {
        open("custom")
        views().filterIsInstance<EditText>().single { it.id == R.id.etInput }.setText("BRIGHT:3")
        (ConsoleTestSupport.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue("BRIGHT:3" in sent())
        // The reply is compared trimmed, so line endings do not matter.
        assertTrue("OK:BRIGHT" in ConsoleTestSupport.replies.map { it.trim() })
    }

    @Test
    fun macroSavesSendsAndRemoves() {
        open("macro")
        type("指令，如 SCROLL:Hello", "SCROLL:Hey")
        click("＋ 收藏")
        assertEquals(listOf("SCROLL:Hey"), Prefs.getMacros(a))
        click("SCROLL:Hey")
        assertTrue("SCROLL:Hey" in sent())
        click("✕")
        assertTrue(Prefs.getMacros(a).isEmpty())
        assertTrue(shown().contains("还没有宏"))
    }

    @Test
    fun timerRepeatsUntilClosed() {
        open("timer")
        type("指令，如 SCROLL:喝水啦", "SCROLL:Tick")
        type("间隔 秒", "2")
        click("开始")
        // A 2 s interval over 4100 ms sends at 0, 2 and 4 s, so three ticks; after dismissing,
        // another 4100 ms adds none.
        advance(4100)
        assertEquals(3, sent().count { it == "SCROLL:Tick" })
        ConsoleTestSupport.latestDialog()!!.dismiss()
        advance(4100)
        assertEquals(3, sent().count { it == "SCROLL:Tick" })
    }

    @Test
    fun devToolsStartsDeveloperPage() {
        open("devtools")
        assertEquals(DeveloperActivity::class.java.name, started().component?.className)
    }

    @Test
    fun commandSeqStepRules() {
        open("commandseq")
        val cmdHint = "指令，如 SHOW:00100,01110,11111,01110,00100"
        click("＋ 添加步骤")
        assertEquals("先填指令", snack())
        // A delay that does not parse falls back to 500 ms, and 90000 is capped at 60000.
        type(cmdHint, "CLEAR"); type("延时 ms", "abc"); click("＋ 添加步骤")
        type(cmdHint, "SCROLL:B"); type("延时 ms", "90000"); click("＋ 添加步骤")
        assertTrue(shown().contains("1. CLEAR  ⏱500ms"))
        assertTrue(shown().contains("2. SCROLL:B  ⏱60000ms"))
        // Moving up swaps the two steps.
        click("↑")
        assertTrue(shown().contains("1. SCROLL:B  ⏱60000ms"))
        // Closing the dialog saves the steps; stored JSON is read back with the same rules.
        ConsoleTestSupport.latestDialog()!!.dismiss()
        idle()
        assertEquals(listOf(CommandSeqStore.Step("SCROLL:B", 60000), CommandSeqStore.Step("CLEAR", 500)),
            CommandSeqStore.fromJson(Prefs.getCommandSeq(a)))
        // Reading JSON applies the same limits: delay 99999 becomes 60000, and a blank command
        // comes back as SCROLL:hi.
        assertEquals(listOf(CommandSeqStore.Step("SCROLL:hi", 60000)), CommandSeqStore.fromJson("""[{"cmd":" ","delay":99999}]"""))
        // JSON that does not parse gives an empty list, not an exception.
        assertTrue(CommandSeqStore.fromJson("not json").isEmpty())
    }

    @Test
    fun emptyOrOutOfRangeInputIsRefused() {
        open("custom")
        (ConsoleTestSupport.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("先填指令", snack())
        ConsoleTestSupport.latestDialog()!!.dismiss()
        ConsoleTestSupport.open(a, "timer")
        click("开始")
        assertEquals("先填指令", snack())
        type("指令，如 SCROLL:喝水啦", "CLEAR")
        // 0, a non-number and 3601 are each refused; the accepted range is 1 to 3600 seconds.
        for (bad in listOf("0", "abc", "3601")) {
            type("间隔 秒", bad)
            click("开始")
            assertEquals("间隔要填 1–3600 之间的秒数", snack())
        }
        ConsoleTestSupport.latestDialog()!!.dismiss()
        ConsoleTestSupport.open(a, "macro")
        click("＋ 收藏")
        assertEquals("先填指令", snack())
        // None of the refused actions sent anything.
        assertTrue(sent().isEmpty())
    }

    @Test
    fun linkFeaturesSayWhenThereIsNoLink() {
        // Each link feature, opened on a disconnected console, opens no new dialog and shows the
        // not-connected snack; the id is the failure message.
        for (id in listOf("shakebutton", "gesturelock", "idlebot", "custom", "timer")) {
            a = ConsoleTestSupport.console(connected = false).get()
            val before = ConsoleTestSupport.latestDialog()
            ConsoleTestSupport.open(a, id)
            assertSame(id, before, ConsoleTestSupport.latestDialog())
            assertEquals(id, "未连接开发板，请先连接", snack())
        }
        // A macro can still be saved offline; only sending it is refused.
        open("macro", connected = false)
        type("指令，如 SCROLL:Hello", "CLEAR")
        click("＋ 收藏")
        click("CLEAR")
        assertEquals("未连接开发板，请先连接", snack())
        assertTrue(sent().isEmpty())
    }
}
