package com.cyberia.mbos

import com.cyberia.mbos.ConsoleTestSupport.awaitSent
import com.cyberia.mbos.ConsoleTestSupport.click
import com.cyberia.mbos.ConsoleTestSupport.idle
import com.cyberia.mbos.ConsoleTestSupport.open
import com.cyberia.mbos.ConsoleTestSupport.sent
import com.cyberia.mbos.ConsoleTestSupport.shown
import com.cyberia.mbos.ui.Morse
import com.cyberia.mbos.ui.Protocol
import com.cyberia.mbos.ui.fullOn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tools of the console (morse, find bell, torch, piano), each opened by id over the simulator. */
@RunWith(RobolectricTestRunner::class)
class ToolConsoleTest {

    @After
    fun tearDown() = ConsoleTestSupport.tearDown()

    @Test
    fun morsePreviewsAndPlaysDotsWithTone() {
        open("morse")
        assertTrue(shown().contains("··· ——— ···"))
        click("声光播放")
        // 15 WPM: one unit is 80 ms, a dot sounds for one unit.
        awaitSent("TONE:880,80")
        assertTrue("SHOW:00000,00000,00100,00000,00000" in sent())
        click("停止")
        // The stop button clears at once; the player skips the rest and clears twice as it ends.
        awaitSent("CLEAR", 3)
    }

    @Test
    fun morseEncodingAndTiming() {
        assertEquals("··· ——— ··· / ···· ··", Morse.encode("sos hi"))
        // Characters outside A-Z and 0-9 are skipped.
        assertEquals("—— · / ·····", Morse.encode("M,E 5?"))
        val beats = Morse.beats("ET", 20)
        // 20 WPM: a 60 ms unit; E is one dot, then a 3-unit letter gap, then T's 3-unit dash.
        assertEquals(listOf(Morse.Kind.DOT to 60L, Morse.Kind.GAP to 180L, Morse.Kind.DASH to 180L),
            beats.map { it.kind to it.ms })
        assertEquals(Morse.Kind.GAP to 420L, Morse.beats("E E", 20)[1].let { it.kind to it.ms })
    }

    @Test
    fun findBellRingsUntilStopped() {
        open("findbell")
        click("开始寻物")
        awaitSent("TONE:2000,130")
        click("停止")
        awaitSent("CLEAR")
        assertTrue(shown().contains("待机"))
        // Closing the dialog while it rings stops it as well.
        click("开始寻物")
        awaitSent("TONE:2000,130", 2)
        ConsoleTestSupport.latestDialog()!!.dismiss()
        awaitSent("CLEAR", 2)
    }

    @Test
    fun torchLightsFullMatrixAndClearsOnOff() {
        open("torch")
        click("开灯")
        awaitSent(Protocol.show(fullOn()).trim())
        assertTrue("BRIGHT:9" in sent())
        click("关灯")
        awaitSent("CLEAR", 2)
        // A mode change while lit keeps the light on: the replaced worker leaves the labels alone.
        click("开灯")
        click("爆闪")
        Thread.sleep(300); idle()
        assertTrue(shown().contains("点亮中") && shown().contains("关灯"))
        click("关灯")
    }

    @Test
    fun pianoKeySendsEqualTemperedTone() {
        open("piano")
        click("C")
        click("A")
        assertEquals(listOf("TONE:261,380", "TONE:440,380"), sent())
    }
}
