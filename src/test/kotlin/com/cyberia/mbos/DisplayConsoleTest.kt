/*
 * Robolectric tests for the console's display features. Each test opens a fresh console linked to
 * the simulator, opens one feature by id and drives its dialog, either by filling its fields in
 * order or by tapping a view by its visible text. It then checks the trimmed TX lines in sent()
 * and, where useful, the simulator's board snapshot. Features that run on worker threads are
 * checked with awaitSent, which sleeps in real time and idles the main looper until enough
 * matching lines arrive. tearDown closes the dialog, stops the pollers and drops the link, so no
 * worker or link outlives its test.
 */
package com.cyberia.mbos

import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyberia.mbos.ConsoleTestSupport.awaitSent
import com.cyberia.mbos.ConsoleTestSupport.click
import com.cyberia.mbos.ConsoleTestSupport.idle
import com.cyberia.mbos.ConsoleTestSupport.open
import com.cyberia.mbos.ConsoleTestSupport.sent
import com.cyberia.mbos.ConsoleTestSupport.snack
import com.cyberia.mbos.ConsoleTestSupport.started
import com.cyberia.mbos.ConsoleTestSupport.views
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.SimulatorConnection
import com.cyberia.mbos.ui.DigitFont
import com.cyberia.mbos.ui.Patterns
import com.cyberia.mbos.ui.Protocol
import com.cyberia.mbos.ui.rowsToMatrix
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The DISPLAY features of the console, each opened by id and sent to the simulator. */
@RunWith(RobolectricTestRunner::class)
class DisplayConsoleTest {

    @After
    fun tearDown() = ConsoleTestSupport.tearDown()

    private fun dialog() = ConsoleTestSupport.latestDialog() as AlertDialog

    /**
     * The !! fails at once if the dialog has no view with this id.
     */
    private fun <T : View> view(id: Int): T = dialog().findViewById(id)!!

    /** Types into the dialog's fields in order and taps 发送. */
    private fun send(vararg input: String) {
        // Fields are paired with the inputs in view-tree order, and fields beyond the last input
        // are left as they are.
        views().filterIsInstance<EditText>().zip(input).forEach { (et, s) -> et.setText(s) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * The cast fails when the current link is not the simulator, for example after open(connected
     * = false).
     */
    private fun board() = (ConnectionHub.current as SimulatorConnection).snapshot()

    /**
     * Builds the expected SHOW line from rows, trimmed the same way sent() trims.
     */
    private fun show(rows: List<String>) = Protocol.show(rowsToMatrix(rows)).trim()

    @Test
    fun previewStartsPreviewScreen() {
        open("preview")
        assertEquals(PreviewActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun scrollSendsTextAndCloses() {
        open("scroll")
        send("Hello")
        assertEquals("SCROLL:Hello", sent().last())
        assertEquals("Hello", board().scrollText)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun ledSendsDrawnPatternAndClears() {
        open("led")
        // Cell 0 is row 0, column 0, so the first row of the SHOW line reads 10000 and the
        // simulator stores 9 for that cell.
        view<GridLayout>(R.id.gridLed).getChildAt(0).performClick()
        view<View>(R.id.btnShow).performClick(); idle()
        assertEquals("SHOW:10000,00000,00000,00000,00000", sent().last())
        assertEquals(9, board().led[0][0])
        view<View>(R.id.btnClear).performClick(); idle()
        assertEquals("CLEAR", sent().last())
    }

    @Test
    fun plotLightsOnePoint() {
        open("plot")
        send("2", "3")
        assertEquals("PLOT:2,3,1", sent().last())
        // The board is indexed as led[y][x], so PLOT:2,3 lights led[3][2].
        assertEquals(9, board().led[3][2])
    }

    @Test
    fun emojiSendsPattern() {
        open("emoji")
        click("❤ 爱心")
        assertEquals(show(Patterns.HEART), sent().last())
    }

    @Test
    fun numberSendsInteger() {
        open("number")
        send("-42")
        assertEquals("NUMBER:-42", sent().last())
    }

    @Test
    fun brightnessSendsLevelAndBoardAccepts() {
        open("brightness")
        send("5")
        assertEquals("BRIGHT:5", sent().last())
        assertEquals(5, board().brightness)
    }

    @Test
    fun clearIsOneShotAndNeedsTheLink() {
        open("clear")
        // clear sends at once, with no dialog. Each open starts from a cleared capture, so only
        // that one line is in sent().
        assertEquals(listOf("CLEAR"), sent())
        open("clear", connected = false)
        // Without a link, the feature shows the snackbar and sends nothing.
        assertEquals("未连接开发板，请先连接", snack())
        assertTrue(sent().isEmpty())
    }

    @Test
    fun inputChecksRefuseAndKeepTheDialog() {
        for ((id, input, msg) in listOf(
            Triple("scroll", arrayOf("  "), "先输入文字"),
            Triple("number", arrayOf("12.5"), "只能输入整数"),
            Triple("brightness", arrayOf("12"), "亮度只能是 0–9"),
            Triple("plot", arrayOf("5", "1"), "X、Y 只能是 0–4"),
            Triple("plot", arrayOf("", "1"), "先填写 X 和 Y"),
        )) {
            // Every case opens a fresh console, so the capture is empty before the refused input
            // is sent.
            open(id)
            send(*input)
            assertEquals(id, msg, snack())
            assertTrue(id, dialog().isShowing)
            assertTrue(id, sent().isEmpty())
        }
    }

    @Test
    fun marqueeScrollsText() {
        open("marquee")
        click("开始走播")
        // awaitSent tries up to 400 times with a 10 ms sleep each time, then fails and lists what
        // was sent.
        awaitSent("SCROLL:星禾 MB · 欢迎使用")
        click("停止")
        // Stop clears at once; the sender clears again once its current round ends.
        awaitSent("CLEAR", 3)
    }

    @Test
    fun marqueeStartedAgainDuringTheOldWaitRunsOnlyTheNewText() {
        open("marquee")
        click("3 遍")
        val et = views().filterIsInstance<EditText>().single()
        et.setText("AAA")
        click("开始走播")
        awaitSent("SCROLL:AAA")
        click("停止")
        et.setText("BBBBBBBBBB")
        click("走播中…")
        // The old sender leaves at its next wake, so it neither scrolls again nor cuts the new run's 3 rounds.
        awaitSent("SCROLL:BBBBBBBBBB", 2)
        // The old text went out once, from the first run only.
        assertEquals(1, sent().count { it == "SCROLL:AAA" })
        click("停止")
        // The six clears add up both runs' stops and the senders' own ends of round.
        awaitSent("CLEAR", 6)
    }

    @Test
    fun bigDigitShowsFirstGlyph() {
        open("bigdigit")
        click("显示首位")
        // With the dialog's default input, the first glyph is '2'.
        assertEquals(show(DigitFont.glyph('2')), sent().last())
        // The 3×5 preview follows the filtered input: "7x" leaves one glyph of 15 cells.
        views().filterIsInstance<EditText>().single().setText("7x")
        // Preview cells are the views with a GradientDrawable background, and one 3×5 glyph gives
        // 15 of them.
        assertEquals(15, views().count { it.background is android.graphics.drawable.GradientDrawable })
        click("显示首位")
        assertEquals(show(DigitFont.glyph('7')), sent().last())
    }

    @Test
    fun brightAutoPollsAndAppliesByHand() {
        open("brightauto")
        // Opening the feature starts polling the board with READ.
        assertTrue("READ" in sent())
        click("手动应用")
        assertEquals("BRIGHT:7", sent().last())
    }

    @Test
    fun nightLightDimsAndShowsMoon() {
        open("nightlight")
        click("点亮")
        // Lighting sends exactly two lines: a dim BRIGHT:2, then the moon pattern.
        assertEquals(listOf("BRIGHT:2", show(listOf("01000", "00110", "00001", "00110", "01000"))), sent())
        click("熄灭")
        assertEquals("CLEAR", sent().last())
    }

    @Test
    fun nightLightBreathingStopsWhenSwitchedOff() {
        open("nightlight")
        click("呼吸：关")
        click("点亮")
        awaitSent("BRIGHT:3")
        // Off and on again within one breathing step: one thread pulses, not two.
        click("熄灭"); click("点亮")
        val from = sent().size; val t0 = System.currentTimeMillis()
        repeat(200) { Thread.sleep(10); idle() }
        val steps = sent().drop(from).count { it.startsWith("BRIGHT:") }
        // One pulsing thread sends at most one BRIGHT step per 400 ms, plus two steps of slack. A
        // second thread would push the count past that limit.
        assertTrue("$steps", steps <= (System.currentTimeMillis() - t0) / 400 + 2)
        click("呼吸：开")
        val n = sent().size
        repeat(150) { Thread.sleep(10); idle() }
        // At most the one step already under way when breathing went off; no more pulsing.
        assertTrue(sent().toString(), sent().drop(n).count { it.startsWith("BRIGHT:") } <= 1)
        click("熄灭")
    }

    @Test
    fun animationPlaysAddedFrame() {
        open("animation")
        // Grid cell 4 is row 0, column 4, so the frame becomes SHOW:00001 on the first row. The
        // delay field's default of 200 is raised to 1000.
        views().filterIsInstance<GridLayout>().first().getChildAt(4).performClick()
        views().filterIsInstance<EditText>().first { it.text.toString() == "200" }.setText("1000")
        click("＋ 添加当前帧")
        click("播放")
        awaitSent("SHOW:00001,00000,00000,00000,00000")
        // A frame added while the player holds the first one: the player goes on to its next pass.
        click("＋ 添加当前帧")
        awaitSent("SHOW:00001,00000,00000,00000,00000", 2)
        val play = views().filterIsInstance<TextView>().last { it.text.toString() == "停止" }
        play.performLongClick()
        // Played again at once, then the dialog closed: closing stops playback as well.
        play.performClick()
        awaitSent("SHOW:00001,00000,00000,00000,00000", 3)
        // Dismissing the dialog stops playback, so no SHOW line is added over the next 2.5 s.
        ConsoleTestSupport.latestDialog()!!.dismiss()
        val shows = sent().count { it.startsWith("SHOW:") }
        repeat(250) { Thread.sleep(10); idle() }
        assertEquals(shows, sent().count { it.startsWith("SHOW:") })
    }

    @Test
    fun barrageScrollsEachLine() {
        open("barrage")
        // Each line of the field is scrolled on its own.
        views().filterIsInstance<EditText>().first().setText("大家好\n再见")
        click("开始播报")
        awaitSent("SCROLL:大家好")
        click("停止")
        // Started again while the stopped broadcast still waits on its first line: once the
        // broadcast has ended, each line has gone out once.
        click("播报中…")
        awaitSent("SCROLL:大家好", 2)
        // The start label comes back only when the broadcast has ended, and only after that is the
        // second line counted.
        ScreenTestSupport.waitFor { views().any { it is TextView && it.text.toString() == "开始播报" } }
        assertEquals(1, sent().count { it == "SCROLL:再见" })
    }
}
