/*
 * Plays the console's game features in Robolectric through ConsoleTestSupport and checks the lines
 * each one sends to the board, the text it shows and the best scores it saves, alongside direct
 * checks of the game rules. Features are opened by id and buttons tapped by their labels; advance
 * steps time, and sent, shown, snack and views read back the effects. tearDown resets the shared
 * support after each test. Board buttons are faked by board, which hands one sensor snapshot to
 * every active SensorPoller, so a run of board calls is a series of press and release frames.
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
import com.cyberia.mbos.ConsoleTestSupport.snack
import com.cyberia.mbos.ConsoleTestSupport.views
import com.cyberia.mbos.ui.BlackjackEngine
import com.cyberia.mbos.ui.BlackjackEngine.Card
import com.cyberia.mbos.ui.DicePatterns
import com.cyberia.mbos.ui.GuessGame
import com.cyberia.mbos.ui.QuizBank
import com.cyberia.mbos.ui.Move
import com.cyberia.mbos.ui.Patterns
import com.cyberia.mbos.ui.Protocol
import com.cyberia.mbos.ui.RpsJudge
import com.cyberia.mbos.ui.SensorPoller
import com.cyberia.mbos.ui.SensorSnapshot
import com.cyberia.mbos.ui.fullOn
import com.cyberia.mbos.ui.rowsToMatrix
import com.cyberia.mbos.util.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The GAME features of the console (category 游戏), each opened by id over the simulator. */
@RunWith(RobolectricTestRunner::class)
class GameConsoleTest {

    @After
    fun tearDown() = ConsoleTestSupport.tearDown()

    /** Hands the running pollers one snapshot, as if the board had answered READ (its parse keys are hidden). */
    private fun board(a: Boolean = false, b: Boolean = false) {
        // ACTIVE is a private static set, read by reflection to reach every running poller.
        @Suppress("UNCHECKED_CAST")
        val active = SensorPoller::class.java.getDeclaredField("ACTIVE").apply { isAccessible = true }.get(null) as Set<SensorPoller>
        // Only A and B are set; the other seven fields are null.
        val snap = SensorSnapshot(a, b, null, null, null, null, null, null, null)
        // Calls each poller's onSnapshot and skips pollers that have none, then idles so the
        // screens handle the snapshot before the test reads them.
        active.forEach { it.onSnapshot?.invoke(snap) }
        idle()
    }

    /** Lines sent to the board, without the pollers' READ requests. */
    private fun out() = sent().filter { it != "READ" }

    /**
     * True when any TextView from views() shows exactly this text.
     */
    private fun has(text: String) = views().filterIsInstance<TextView>().any { it.text.toString() == text }

    /**
     * The SHOW line the board would get for these rows, trimmed for comparison with the sent
     * lines.
     */
    private fun showLine(rows: List<String>) = Protocol.show(rowsToMatrix(rows)).trim()

    @Test
    fun tapCountScoresRisingEdgesAndKeepsTheBest() {
        open("tapcount")
        click("开始挑战")
        // Starting the challenge clears the display.
        assertTrue("CLEAR" in sent())
        board(a = true); board(a = true); board(); board(b = true); board(a = true, b = true)
        // A +1 (held A adds nothing), B +2, then A again +1 while B is held: 4
        assertTrue(has("4"))
        // Once the round ends, the score 4 is stored and shown as the best, and a closing tone is
        // the last line other than READ.
        advance(10_000)
        assertEquals(4, Prefs.getTapBest(a))
        assertTrue(shown().contains("最佳纪录：4 分"))
        assertEquals("TONE:988,300", out().last())
    }

    @Test
    fun holdGameTimesAPressOfA() {
        open("holdgame")
        // While A is held the screen asks the player not to let go; releasing A ends round 1,
        // sends the time as NUMBER and plays a tone.
        board(a = true)
        assertTrue(shown().contains("别松手"))
        board(a = false)
        assertTrue(shown().contains("（第 1 轮）"))
        assertTrue(sent().any { it.startsWith("NUMBER:") })
        assertEquals("TONE:660,250", out().last())
    }

    @Test
    fun hotPotatoArmsAndPassesOnA() {
        open("hotpotato")
        click("开始（随机 4–15 秒）")
        assertTrue("CLEAR" in sent())
        // Pressing A passes the potato, with a short 880 Hz tone.
        board(a = true)
        assertTrue(shown().contains("传！"))
        assertEquals("TONE:880,60", out().last())
    }

    @Test
    fun rouletteEndsWithinSixPulls() {
        open("roulette")
        // Six pulls, each a press and a release of A; the round ends within six pulls, so a hit
        // and the cross pattern must have appeared.
        repeat(6) { board(a = true); board(a = false) }
        assertTrue(shown().contains("中弹"))
        assertTrue(showLine(Patterns.CROSS) in sent())
    }

    @Test
    fun truthDareDrawsWithoutALink() {
        // Truth or dare needs no board link: it draws question 1 and still queues NUMBER:1.
        open("truthdare", connected = false)
        click("抽一题")
        assertTrue(shown().contains("第 1 题"))
        assertTrue(shown().contains("真心话 · ") || shown().contains("大冒险 · "))
        assertTrue("NUMBER:1" in sent())
    }

    @Test
    fun quizShowScoresAnAnswerThenMovesOn() {
        open("quizshow")
        /** Answers A and names the question by its text (the line after the score) and explanation. */
        fun answer(): Int {
            click("A：说法正确")
            val texts = views().filterIsInstance<TextView>().map { it.text.toString() }
            // The question text is the TextView right after the score line.
            val q = texts[texts.indexOfFirst { it.startsWith("得分") } + 1]
            // The question is matched on text and explanation together; single fails if no
            // question, or more than one, matches.
            return QuizBank.QUESTIONS.single { it.text == q && "解析：${it.explain}" in texts }.id
        }
        val asked = mutableListOf(answer())
        assertTrue(shown().contains("解析："))
        assertTrue(out().last().startsWith("NUMBER:"))
        // After 1.5 s the explanation is gone and the next question is up.
        advance(1500)
        assertFalse(shown().contains("解析："))
        // Every question of the bank comes once before any comes again, the first one included.
        repeat(QuizBank.QUESTIONS.size - 1) { asked += answer(); advance(1500) }
        // Besides the first, size − 1 more answers are given, so all ids being distinct means no
        // question repeats within one pass.
        assertEquals(QuizBank.QUESTIONS.size, asked.toSet().size)
    }

    @Test
    fun blackjackDealsAndShowsCardsAsRankAndSuit() {
        open("blackjack")
        click("发牌")
        assertTrue("CLEAR" in sent())
        assertTrue(sent().any { it.startsWith("NUMBER:") })
        // The dealer's card shows a rank of 2–10, A, J, Q or K followed by a suit symbol.
        assertTrue(Regex("庄家：(10|[2-9AJQK])[♠♥♣♦] ").containsMatchIn(shown()))
    }

    @Test
    fun blackjackTotals() {
        // The suit is fixed; only the ranks matter for totals.
        fun hand(vararg r: String) = r.map { Card(it, "♠") }
        // A and K make 21 with two cards, which is a blackjack.
        assertEquals(21, BlackjackEngine.bestTotal(hand("A", "K")))
        assertTrue(BlackjackEngine.isBlackjack(hand("A", "K")))
        // A, A, 9: one ace counted as 11 gives 11+1+9 = 21, while both as 11 would make 31.
        assertEquals(21, BlackjackEngine.bestTotal(hand("A", "A", "9")))
        // 7+7+7 is 21 but takes three cards, so it is not a blackjack.
        assertFalse(BlackjackEngine.isBlackjack(hand("7", "7", "7")))
        // K, Q, 5 comes to 25, which is over 21.
        assertTrue(BlackjackEngine.isBust(hand("K", "Q", "5")))
        // 10 and 6 make 16, so the dealer hits; A and 6 make a soft 17, so the dealer stands.
        assertTrue(BlackjackEngine.dealerShouldHit(hand("10", "6")))
        assertFalse(BlackjackEngine.dealerShouldHit(hand("A", "6")))
    }

    @Test
    fun diceShowsTheFaceItRolled() {
        open("dice")
        click("掷骰子")
        // The rolled face is the one TextView that shows a single digit from 1 to 6.
        val face = views().filterIsInstance<TextView>().first { it.text.matches(Regex("[1-6]")) }.text.toString().toInt()
        // The face's SHOW is the second-to-last line other than READ, so one more line follows it.
        assertEquals(Protocol.show(DicePatterns.matrix(face)).trim(), out()[out().size - 2])
    }

    @Test
    fun diceFaces() {
        // pips(n) is n for 1 to 6, and face 1 lights the centre LED.
        for (n in 1..6) assertEquals(n, DicePatterns.pips(n))
        assertTrue(DicePatterns.matrix(1)[2][2])
        // Out-of-range values are clamped: 0 gives 1 pip and 9 gives 6.
        assertEquals(1, DicePatterns.pips(0))
        assertEquals(6, DicePatterns.pips(9))
    }

    @Test
    fun coinShowsHeadsOrTailsAndCounts() {
        open("coin")
        click("抛硬币")
        val heads = has("正面")
        // The SHOW sent matches the side named on screen, again second to last.
        assertEquals(showLine(if (heads) Patterns.COIN_HEADS else Patterns.COIN_TAILS), out()[out().size - 2])
        assertTrue(shown().contains("共 1 次"))
    }

    @Test
    fun reactionLightsUpThenTimesTheTapAndKeepsTheBest() {
        open("reaction")
        click("开始")
        assertTrue(shown().contains("等亮灯"))
        // After 4.1 s the light is on, so a full-on SHOW has been sent.
        advance(4100)
        assertTrue(Protocol.show(fullOn()).trim() in sent())
        click("灯亮就点我")
        // Reads the number from text such as "123 ms".
        val ms = views().filterIsInstance<TextView>().first { it.text.matches(Regex("\\d+ ms")) }.text.split(" ")[0].toInt()
        assertEquals("NUMBER:$ms", out().last())
        // The first valid time is also the stored best.
        assertEquals(ms, Prefs.getReactionBestMs(a))
        // A tap before the light is a false start and records nothing.
        click("再来一次"); click("灯亮就点我")
        assertTrue(shown().contains("抢跑了"))
    }

    @Test
    fun guessNarrowsOnTheAnswersAndEndsOnCorrect() {
        open("guess")
        // Opening the game sends the first guess, 50.
        assertTrue("NUMBER:50" in sent())
        click("A：更大")
        // "Bigger" moves the guess to 75.
        assertEquals("NUMBER:75", out().last())
        click("猜对了")
        // Saying correct at 75 ends the game after two guesses and plays POWER_UP, which the
        // simulator acknowledges.
        assertTrue(shown().contains("猜中 75，用了 2 次"))
        assertEquals("MELODY:POWER_UP", out().last())
        assertTrue("OK:MELODY:POWER_UP\n" in ConsoleTestSupport.replies)
    }

    @Test
    fun guessNarrowing() {
        val g = GuessGame(1, 100)
        // For 1–100: start gives (1+100)/2 = 50; bigger sets lo to 51 and guesses (51+100)/2 = 75;
        // smaller sets hi to 74 and guesses (51+74)/2 = 62; 51..74 leaves 24 values.
        assertEquals(50, g.start())
        assertEquals(75, g.answer(true))      // lo 51
        assertEquals(62, g.answer(false))     // hi 74
        assertEquals(24, g.remaining())
        // correct() returns the number of guesses, here 3; after that, any answer returns null.
        assertEquals(3, g.correct())
        assertNull(g.answer(true))
        // Contradicting answers empty the range.
        val h = GuessGame(1, 3)
        // For 1–3: start guesses 2, and bigger sets lo to 3; smaller then sets hi to 2, below lo,
        // so the range is empty.
        h.start(); h.answer(true)
        assertNull(h.answer(false))
        assertTrue(h.finished)
    }

    @Test
    fun rpsRevealsTheBoardMoveAndCounts() {
        open("rps")
        click("石头")
        assertTrue(shown().contains("你出 石头"))
        // After 600 ms the board's move has been shown, and each side has 0 or 1 points.
        advance(600)
        assertTrue(Move.entries.any { showLine(it.rows) in sent() })
        assertTrue(Regex("你 [01] : [01] 开发板").containsMatchIn(shown()))
        // Two-player mode starts with the board's first throw and leaves the second shown as --.
        click("真人对战：开发板出第 1 拳")
        assertTrue(Regex("第 1 拳 (石头|布|剪刀) · 第 2 拳 --").containsMatchIn(shown()))
    }

    @Test
    fun rpsJudging() {
        // The same move is a draw; otherwise the first move wins or loses against the second by
        // the usual rules.
        for (m in Move.entries) assertEquals(RpsJudge.DRAW, RpsJudge.judge(m, m))
        assertEquals(RpsJudge.WIN, RpsJudge.judge(Move.ROCK, Move.SCISSORS))
        assertEquals(RpsJudge.WIN, RpsJudge.judge(Move.SCISSORS, Move.PAPER))
        assertEquals(RpsJudge.WIN, RpsJudge.judge(Move.PAPER, Move.ROCK))
        assertEquals(RpsJudge.LOSE, RpsJudge.judge(Move.SCISSORS, Move.ROCK))
        assertEquals(RpsJudge.LOSE, RpsJudge.judge(Move.PAPER, Move.SCISSORS))
        assertEquals(RpsJudge.LOSE, RpsJudge.judge(Move.ROCK, Move.PAPER))
    }

    @Test
    fun gamesThatNeedTheBoardSayWhenThereIsNone() {
        // Each game that needs the board must answer a tap without a connection with the snackbar
        // notice; the id serves as the assertion message.
        a = ConsoleTestSupport.console(connected = false).get()
        for (id in listOf("dice", "coin", "reaction", "guess", "rps")) {
            a.onFuncClick(id)
            assertEquals(id, "未连接开发板，请先连接", snack())
        }
    }
}
