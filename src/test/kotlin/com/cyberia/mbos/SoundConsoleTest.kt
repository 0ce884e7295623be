/*
 * Tests the sound features by opening each by id over the simulator, clicking its buttons and
 * reading back the TONE, MELODY, SCROLL and CLEAR commands that were sent. Features scheduled on
 * the main looper are driven with advance. Features that play on their own thread are waited for
 * in real time with play and waitFor, which sleep and then run whatever that thread posted to the
 * main looper. tuneParsing checks TuneParser directly, with its frequencies and its durations per
 * beat.
 */
package com.cyberia.mbos

import android.widget.EditText
import android.widget.TextView
import com.cyberia.mbos.ConsoleTestSupport.a
import com.cyberia.mbos.ConsoleTestSupport.advance
import com.cyberia.mbos.ConsoleTestSupport.click
import com.cyberia.mbos.ConsoleTestSupport.idle
import com.cyberia.mbos.ConsoleTestSupport.open
import com.cyberia.mbos.ConsoleTestSupport.sent
import com.cyberia.mbos.ConsoleTestSupport.shown
import com.cyberia.mbos.ConsoleTestSupport.views
import com.cyberia.mbos.ui.TuneParser
import com.cyberia.mbos.util.Melodies
import com.google.android.material.chip.Chip
import com.google.android.material.slider.Slider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SOUND features of the console (category 声音), each opened by id over the simulator. */
@RunWith(RobolectricTestRunner::class)
class SoundConsoleTest {

    /**
     * Each test opens its own console through ConsoleTestSupport, so cleanup goes through the
     * support's tearDown.
     */
    @After
    fun tearDown() = ConsoleTestSupport.tearDown()

    /** Lets the playback thread run [ms] of real time, then runs what it posted. */
    private fun play(ms: Long = 150) {
        // Sleeping in real time is needed because the playback thread does not follow the looper's
        // fake clock, and the idle afterwards runs what it posted.
        Thread.sleep(ms)
        idle()
    }

    /** Runs what the playback thread posts until [done], for at most [ms] of real time. */
    private fun waitFor(ms: Long = 2000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        // Checks in 20 ms steps. Running out of time does not fail here; the assertions that
        // follow catch a missing result.
        while (!done() && System.currentTimeMillis() < end) play(20)
    }

    private fun tones() = sent().filter { it.startsWith("TONE:") }

    @Test
    fun toneSendsTheFrequencyAndRefusesWhatIsNotANumber() {
        open("tone")
        click(a.getString(R.string.play))
        // The frequency field starts at 440 and each tone lasts 500 ms.
        assertEquals(listOf("TONE:440,500"), tones())
        val freq = views().filterIsInstance<EditText>().first { it.id == R.id.etFreq }
        // 5 and 30000 are numbers yet are still refused, just like the text and the empty field,
        // so no further tone is sent.
        for (bad in listOf("abc", "", "5", "30000")) {
            freq.setText(bad)
            click(a.getString(R.string.play))
        }
        assertEquals(1, tones().size)
    }

    @Test
    fun melodyPlaysTheTappedTune() {
        open("melody")
        // The melody window offers 21 chips, one per tune.
        assertEquals(21, views().filterIsInstance<Chip>().size)
        click("ODE")
        assertEquals("MELODY:ODE", sent().last())
        // The simulator answers the command with an OK line ending in a newline.
        assertTrue("OK:MELODY:ODE\n" in ConsoleTestSupport.replies)
    }

    @Test
    fun demoScrollsShowsAndPlaysInTurn() {
        // The controller is kept so the console can be destroyed partway through the demo.
        val ctl = ConsoleTestSupport.console()
        a = ctl.get()
        a.onFuncClick("demo")
        waitFor { "SCROLL:Hello!" in sent() }
        val first = sent()
        assertEquals("SCROLL:Hello!", first.last())
        // The sequence stops once the console goes away.
        ctl.pause().stop().destroy()
        // 3600 ms of real time would cover further steps of the demo, so an unchanged list shows
        // it stopped with the console.
        play(3600)
        assertEquals(first, sent())
    }

    @Test
    fun metronomeAccentsTheFirstBeatOfEachBar() {
        open("metronome")
        // 240 beats per minute gives 60000 / 240 = 250 ms per beat, which the advance below steps
        // over four times.
        views().filterIsInstance<Slider>().single().value = 240f
        click("3/4")
        click("开始")
        advance(250L * 4)
        // In 3/4 the accent, 1760 Hz for 60 ms, falls on beats 1 and 4; beats 2 and 3 sound 880 Hz
        // for 40 ms.
        assertEquals(listOf("TONE:1760,60", "TONE:880,40", "TONE:880,40", "TONE:1760,60"), tones())
        assertTrue(shown().contains("● ○ ○"))
        click("停止")
        assertEquals("CLEAR", sent().last())
        // A further 1000 ms, four beats' worth, must add no tone once stopped.
        advance(1000)
        assertEquals(4, tones().size)
    }

    @Test
    fun doorbellRingsAndStopsWhenTheDialogCloses() {
        open("doorbell")
        click("按门铃")
        waitFor { tones().isNotEmpty() }
        assertEquals(listOf("TONE:1319,350"), tones())
        ConsoleTestSupport.latestDialog()!!.dismiss()
        idle()
        // Real time is waited here because the doorbell plays on its own thread.
        play(500)
        assertEquals(1, tones().size)
    }

    @Test
    fun sirenSweepsAndFlashes() {
        open("siren")
        click("拉响警报")
        advance(60L * 3)
        // Each 60 ms step raises the pitch by 50 Hz, starting at 650.
        assertEquals(listOf("TONE:650,60", "TONE:700,60", "TONE:750,60"), tones())
        click("停止")
        assertEquals("CLEAR", sent().last())
        // Eighteen more steps' worth of time must add nothing after stop.
        advance(60L * 18)
        assertEquals(3, tones().size)
    }

    @Test
    fun soundboardPlaysAnEffect() {
        open("soundboard")
        click("金币")
        waitFor { tones().isNotEmpty() }
        assertEquals("TONE:988,80", tones().first())
        assertTrue(shown().contains("正在播放：金币"))
    }

    @Test
    fun tunePadPlaysWhatIsWrittenAndRefusesAnEmptyScore() {
        open("tunepad")
        click("播放")
        // An empty score plays nothing.
        assertTrue(tones().isEmpty())
        views().filterIsInstance<EditText>().single().setText("a4:2")
        click("播放")
        waitFor { tones().isNotEmpty() }
        // A half note is two beats (1000 ms, less the 10 ms gap).
        assertEquals(listOf("TONE:440,990"), tones())
        assertTrue(views().filterIsInstance<TextView>().single { it.text.toString() == "停止" }.isEnabled)
        click("停止")
        play()
        // The stop button is disabled again once the stopped playback has posted its end.
        assertFalse(views().filterIsInstance<TextView>().single { it.text.toString() == "停止" }.isEnabled)
    }

    @Test
    fun tuneParsing() {
        val c4 = TuneParser.parse("c4").single()
        assertEquals(261.63, c4.freqHz, 0.01)
        assertEquals(1.0, c4.beats, 0.0)
        // One beat is 500 ms less the 10 ms gap, so 490.
        assertEquals(490, TuneParser.durMs(c4))
        assertEquals(277.18, TuneParser.parse("c#4").single().freqHz, 0.01)
        assertEquals(311.13, TuneParser.parse("eb4").single().freqHz, 0.01)
        // Letters are read in either case, and A5 is an octave above 440 Hz.
        assertEquals(880.0, TuneParser.parse("A5:2").single().freqHz, 0.01)
        // The number after the colon divides 4 beats: ":8" gives 0.5 and ":2" gives 2.
        assertEquals(0.5, TuneParser.parse("c4:8").single().beats, 0.0)
        val rest = TuneParser.parse("r:2").single()
        assertTrue(rest.rest)
        // Rests get no gap: 2 beats × 500 = 1000 ms.
        assertEquals(1000, TuneParser.durMs(rest))
        // Non-rests are 10 ms short, but never under 30 ms.
        assertEquals(30, TuneParser.durMs(TuneParser.Note(440.0, 0.05, false)))
        assertTrue(TuneParser.parse("x9 ").isEmpty())
    }

    @Test
    fun melodyMixPlaysTheChosenTunesInOrder() {
        open("melodymix")
        // The chips list Melodies.NAMES in the same order.
        assertEquals(Melodies.NAMES, views().filterIsInstance<Chip>().map { it.text.toString() })
        click("BA_DING"); click("ODE")
        // Chosen tunes are listed in the order they were tapped.
        assertTrue(shown().contains("2 首：BA_DING → ODE"))
        click("连续播放")
        val melodies = { sent().filter { it.startsWith("MELODY:") } }
        waitFor { melodies().isNotEmpty() }
        assertEquals(listOf("MELODY:BA_DING"), melodies())
        // The next tune follows once this one (500 ms) and the 600 ms pause are over.
        waitFor(3000) { melodies().size == 2 }
        assertEquals(listOf("MELODY:BA_DING", "MELODY:ODE"), melodies())
    }
}
