/*
 * Builts a set of party mini-games as MainActivity extension functions, each of which assembles
 * its views in M3Kit.dialogRoot and opens them with showFeatureDialog. Board input arrives through
 * a SensorPoller whose onSnapshot compares each key with its previous state, so only a press edge
 * counts, and reads the gesture field for "shake". Output goes to the board through sendLine with
 * Protocol commands for LED matrices, tones, numbers, scrolling text and melodies. Timed games use
 * an M3Kit.Ticker on mainHandler whose callback returns true to keep going and false to finish,
 * and the dialog's open and close lambdas start and stop the poller and ticker. State lives in
 * captured locals or in Ref holders that are shared with listener objects, and the internal
 * functions at the end take those same holders plus the clicked view.
 */
package com.cyberia.mbos.ui

import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.cyberia.mbos.MainActivity
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.themeColor
import java.util.HashSet
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.random.Random

// 更多游戏：狂点挑战、忍耐挑战、击鼓传花、轮盘赌、真心话大冒险、知识问答、21 点、
// 骰子、硬币抛掷、反应测试、猜数字、石头剪刀布。

private val TRUTHS = listOf(
    "说一件最近最开心的小事",
    "手机相册里倒数第三张照片是什么？讲讲它",
    "你最尴尬的一次经历是什么？",
    "说一个从没告诉过爸妈的小秘密",
    "最近一次哭是因为什么？",
    "如果可以和任何人换一天人生，你选谁？",
    "说三个自己的缺点",
    "你收到过最难忘的礼物是什么？",
    "做过最后悔的一件事？",
    "现在最想见的一个人是谁？为什么？",
    "说一个你坚持最久的习惯",
    "童年最喜欢的动画片是哪部？",
    "最近一次撒谎是什么时候？",
    "你觉得自己最像哪种动物？",
    "说三个在座的人的优点",
    "如果能回到一年前，你会做什么？",
    "你最害怕失去什么？",
    "说一件你一直想做却没做的事",
    "在座的人里你最佩服谁？",
    "用三个词形容此刻的心情"
)

/**
 * Both lists hold 20 entries; draw() first flips a coin between TRUTHS and DARES and then picks
 * uniformly inside the chosen list, so any single dare comes up with chance 1/2 × 1/20 = 1/40 per
 * draw, and repeats are possible.
 */
private val DARES = listOf(
    "模仿一种动物叫声，让大家猜",
    "用夸张的语调朗读一段手机里的文字",
    "原地做五个深蹲", "学一段广告台词",
    "给第五个联系人发一个表情，不许解释",
    "用脑袋顶着一个杯子坚持 30 秒",
    "唱两句儿歌", "模仿在座任意一个人说话",
    "闭眼转身三圈再走直线",
    "用三种语气说「我爱你」",
    "表演一个「惊讶」的慢动作",
    "双手背后单脚站立 20 秒",
    "讲一个冷笑话，没人笑就再讲一个",
    "用方言数一到十",
    "对着窗户大声说三遍「我今天真好看」",
    "即兴跳一段舞（10 秒）",
    "用左手写自己的名字",
    "模仿一种乐器的声音",
    "说一段rap，押韵就行",
    "做一张「囧」脸自拍"
)

fun MainActivity.openTapCount() {
    // When requireConnected returns false, nothing is built and no dialog opens; every game in
    // this file except the truth-or-dare one starts with this gate.
    if (!requireConnected(this)) return
    val ctx = this
    var running = false
    var score = 0
    // Previous key states, so a press scores only on the snapshot where the key goes from up to
    // down; holding a key gives one point, not one per snapshot.
    var prevA = false; var prevB = false
    var remainSec = 10
    val root = M3Kit.dialogRoot(ctx)
    val tvBig = bigReadout(ctx, "0")
    val tvSub = labelText(ctx, "10 秒内狂按 A(+1) / B(+2)").apply { gravity = Gravity.CENTER }
    val tvBest = labelText(ctx, "最佳纪录：--").apply { gravity = Gravity.CENTER }
    val btn = MaterialButton(ctx).apply { text = "开始挑战" }
    val tvHint = hintText(ctx, "拼手速也拼策略：B 键分值高但要按稳；LED 进度条随分数增长。")
    root.addView(tvBig); root.addView(tvSub); root.addView(tvBest)
    root.addView(btn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(tvHint)

    fun refreshBest() {
        val best = Prefs.getTapBest(ctx)
        tvBest.text = if (best > 0) "最佳纪录：${best} 分" else "最佳纪录：--"
    }
    refreshBest()

    // Each callback removes one from remainSec, so a round lasts ten callbacks from the click; the
    // callback also ends at once if running was cleared.
    val tick = M3Kit.Ticker(TapCountTick, mainHandler, {
        if (!running) return@Ticker false
        remainSec--
        tvSub.text = "剩余 ${remainSec} 秒 · 当前 $score 分"
        if (remainSec <= 0) {
            running = false
            btn.text = "开始挑战"
            // The record is written only when strictly greater, so tying the best score shows no
            // snack and leaves Prefs unchanged.
            val best = Prefs.getTapBest(ctx)
            if (score > best) { Prefs.setTapBest(ctx, score); refreshBest(); featureSnack("新纪录 $score 分！") }
            // 结束：显示方框并鸣音
            sendLine(Protocol.show(rowsToMatrix(listOf("11111", "10001", "10001", "10001", "11111"))))
            sendLine(Protocol.tone(988, 300))
            false
        } else true
    })
    // score and the previous-key flags are changed inside the snapshot callback itself, while view
    // and LED updates are posted with runOnUiThread.
    val poller = SensorPoller(60)
    poller.onSnapshot = { s ->
        if (running) {
            var gain = 0
            // Both keys going down in the same snapshot add 1 + 2 = 3.
            if (s.a && !prevA) gain += 1
            if (s.b && !prevB) gain += 2
            // Previous states are stored even when nothing scored, so a key released and pressed
            // again between snapshots the poller never saw still counts as one edge.
            prevA = s.a; prevB = s.b
            if (gain > 0) {
                score += gain
                runOnUiThread {
                    tvBig.text = score.toString()
                    // LED 进度条：从底行往上逐行点亮
                    val lit = (score / 6).coerceIn(0, 5)
                    val m = Array(5) { i -> BooleanArray(5) { i >= 5 - lit } }
                    sendLine(Protocol.show(m))
                }
            }
        } else {
            // Keeps edge tracking current between rounds; the start click then resets both flags
            // to false anyway.
            prevA = s.a; prevB = s.b
        }
    }

    // A click also works mid-round and restarts from ten seconds and zero points, because it
    // overwrites every counter before starting the ticker again.
    btn.setOnClickListener {
        running = true; score = 0; remainSec = 10; prevA = false; prevB = false
        tvBig.text = "0"; tvSub.text = "剩余 10 秒 · 当前 0 分"
        btn.text = "挑战中…"
        sendLine(Protocol.clear())
        tick.start()
    }

    // The poller runs only while the dialog is shown; the close lambda stops both the poller and
    // the ticker.
    showFeatureDialog(root, "狂点挑战", { poller.start() }, { poller.stop(); tick.stop() })
}

fun MainActivity.openHoldGame() {
    if (!requireConnected(this)) return
    val ctx = this
    // Ref holders are used here because this state is also passed into HoldGameListener, so the
    // listener and the tick closure share the same values; the default 5 matches the chip that
    // starts checked.
    val targetSec = Ref.IntRef().apply { element = 5 }
    val holding = Ref.BooleanRef()
    val holdStart = Ref.LongRef()
    val prevA = Ref.BooleanRef()
    val rounds = Ref.IntRef()
    val root = M3Kit.dialogRoot(ctx)
    val targetGroup = ChipGroup(ctx).apply { isSingleSelection = true }
    listOf(3, 5, 8).forEach { n ->
        val c = Chip(ctx).apply { text = "目标 $n.0 秒"; isCheckable = true; isChecked = n == targetSec.element }
        // Tapping a chip changes the target immediately, which also changes the progress fraction
        // if a hold is already under way.
        c.setOnClickListener { targetSec.element = n }
        targetGroup.addView(c)
    }
    val tvBig = bigReadout(ctx, "准备")
    val tvSub = labelText(ctx, "按住 A 开始，心里默数到目标秒数松手").apply { gravity = Gravity.CENTER }
    val tvHint = hintText(ctx, "考验时间感：误差 0.3 秒内大师级；松手瞬间显示误差与评级。")
    root.addView(targetGroup); root.addView(tvBig); root.addView(tvSub); root.addView(tvHint)

    // LED 进度条：按已按住时长占目标的比例逐格点亮
    fun progressLeds(fraction: Float) {
        // Truncated to whole LEDs: target 5 s held 2.0 s gives 0.4 × 25 = 10 LEDs; fractions above
        // 1 stay at 25 because of the clamp.
        val lit = (25 * fraction).toInt().coerceIn(0, 25)
        val m = Array(5) { BooleanArray(5) }
        var left = lit
        // Fills row by row from the top-left, so 10 LEDs are the first two complete rows and 7
        // would be row 0 plus two LEDs of row 1.
        for (y in 0 until 5) for (x in 0 until 5) { if (left > 0) { m[y][x] = true; left-- } }
        sendLine(Protocol.show(m))
    }

    val tick = M3Kit.Ticker(HoldGameTick, mainHandler, {
        // Once holding is cleared the ticker stops on its next callback, leaving the last time and
        // LED bar on display.
        if (!holding.element) return@Ticker false
        // Wall-clock seconds since holdStart; this tick only reads holdStart, the shared holder
        // passed to HoldGameListener below.
        val held = (System.currentTimeMillis() - holdStart.element) / 1000.0
        tvBig.text = String.format(Locale.US, "%.2f s", held)
        progressLeds((held / targetSec.element).toFloat())
        true
    })
    val poller = SensorPoller(50)
    // Press and release handling is in HoldGameListener, which receives every holder the tick uses
    // plus the tick itself and the two readout views.
    poller.onSnapshot = HoldGameListener(prevA, holding, holdStart, this, tick, targetSec, rounds, tvBig, tvSub)
    showFeatureDialog(root, "忍耐挑战", { poller.start() }, { poller.stop(); tick.stop() })
}

fun MainActivity.openHotPotato() {
    if (!requireConnected(this)) return
    val ctx = this
    var armed = false           // 计时中
    var boomAt = 0L
    val root = M3Kit.dialogRoot(ctx)
    val etPenalty = EditText(ctx).apply {
        hint = "惩罚内容，如 表演一个节目"; inputType = InputType.TYPE_CLASS_TEXT; setText("表演一个节目"); textSize = 14f
    }
    val tvBig = bigReadout(ctx, "待机")
    val tvSub = labelText(ctx, "传给下一个人时按一下 A").apply { gravity = Gravity.CENTER }
    val btn = MaterialButton(ctx).apply { text = "开始（随机 4–15 秒）" }
    val tvHint = hintText(ctx, "音乐停的那一刻「炸」：全亮 + 长鸣 + 滚动惩罚内容；每次间隔随机，无法预判。")
    root.addView(etPenalty); root.addView(tvBig); root.addView(tvSub)
    root.addView(btn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(tvHint)

    // Counts down against the absolute deadline boomAt, not by counting callbacks, so the
    // explosion time does not depend on how often the ticker fires.
    val tick = M3Kit.Ticker(HotPotatoTick, mainHandler, {
        if (!armed) return@Ticker false
        val left = boomAt - System.currentTimeMillis()
        if (left <= 0) {
            armed = false
            tvBig.text = "炸！"; tvBig.setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorError))
            // Explosion output: whole matrix on, a low long tone, then the penalty text scrolled;
            // the text is read from the field at this moment, so edits made during the countdown
            // are used.
            sendLine(Protocol.show(fullOn())); sendLine(Protocol.tone(220, 900))
            sendLine(Protocol.scroll("BOOM · ${etPenalty.text}"))
            featureSnack("惩罚：${etPenalty.text}")
            false
        } else { tvBig.text = String.format(Locale.US, "%.1f s", left / 1000.0); true }
    })
    var prevA = false
    val poller = SensorPoller(120)
    // A presses only beep and change the label; they never move the deadline, so passing gives no
    // control over who is holding the board at the end.
    poller.onSnapshot = { s ->
        if (armed) {
            if (s.a && !prevA) {
                runOnUiThread { sendLine(Protocol.tone(880, 60)); tvSub.text = "传！" }
            }
            prevA = s.a
        }
    }
    btn.setOnClickListener {
        // Ignored while armed, so the random deadline cannot be re-rolled mid-round.
        if (!armed) {
            armed = true
            // 4000 plus 0..10999 gives a deadline 4.000 to 14.999 seconds away.
            boomAt = System.currentTimeMillis() + (4000L + Random.nextInt(11000))
            // Restores the primary colour because the last explosion switched the readout to the
            // error colour.
            tvBig.setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorPrimary))
            tvBig.text = "…"; tvSub.text = "快传给下一个人！"
            sendLine(Protocol.clear()); tick.start()
        }
    }
    showFeatureDialog(root, "击鼓传花", { poller.start() }, { poller.stop(); tick.stop() })
}

fun MainActivity.openRoulette() {
    if (!requireConnected(this)) return
    val ctx = this
    var players = 4
    var bullets = 1
    var chamber = 6
    // Chamber indexes that hold a bullet; replaced whole by newGame.
    var loaded = ArrayList<Int>()
    var round = 0
    var over = false
    var prevA = false
    val root = M3Kit.dialogRoot(ctx)
    val playerGroup = ChipGroup(ctx).apply { isSingleSelection = true }
    listOf(2, 3, 4, 6).forEach { n ->
        val c = Chip(ctx).apply { text = "$n 人"; isCheckable = true; isChecked = n == players }
        // Player and bullet chips only change the variables; they take effect on the next newGame,
        // and the loser number uses the current players value.
        c.setOnClickListener { players = n }
        playerGroup.addView(c)
    }
    val bulletGroup = ChipGroup(ctx).apply { isSingleSelection = true }
    listOf(1, 2).forEach { n ->
        val c = Chip(ctx).apply { text = "$n 弹"; isCheckable = true; isChecked = n == bullets }
        c.setOnClickListener { bullets = n }
        bulletGroup.addView(c)
    }
    val tvBig = bigReadout(ctx, "轮盘")
    val tvSub = labelText(ctx, "轮流按 A 扣扳机").apply { gravity = Gravity.CENTER }
    val btnNew = MaterialButton(ctx).apply { text = "新一局" }
    val tvHint = hintText(ctx, "6 弹膛随机装弹，谁按到空弹谁出局；LED 骷髅 + 哀嚎音。胆量游戏，适可而止。")
    root.addView(playerGroup); root.addView(bulletGroup, LinearLayout.LayoutParams(-2, -2).apply { topMargin = M3Kit.dp(ctx, 6) })
    root.addView(tvBig); root.addView(tvSub)
    root.addView(btnNew, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(tvHint)

    fun newGame() {
        chamber = 6
        // Shuffling 0..5 and taking the first one or two gives distinct chamber positions, so two
        // bullets never share a chamber.
        loaded = ArrayList((0 until chamber).shuffled(Random).take(bullets))
        round = 0; over = false
        tvBig.text = "装弹完毕"; tvSub.text = "共 $bullets 弹 · $players 人轮流按 A"
        sendLine(Protocol.clear())
    }
    newGame()

    val poller = SensorPoller(100)
    poller.onSnapshot = { s ->
        if (!over && s.a && !prevA) {
            // Pull n (counting from 1) fires chamber (n - 1) % 6. With a bullet at index 3, pulls
            // 1–3 are empty and pull 4 hits; the loser is ((4 - 1) % 4) + 1 = 4 with four players,
            // or ((4 - 1) % 2) + 1 = 2 with two. Six pulls cover all chambers, so a game ends by
            // the sixth pull at the latest.
            val pos = round % chamber
            round++
            val hit = pos in loaded
            runOnUiThread {
                if (hit) {
                    over = true; val loser = ((round - 1) % players) + 1
                    tvBig.text = "第 $loser 人中弹！"; sendLine(Protocol.show(rowsToMatrix(Patterns.CROSS)))
                    sendLine(Protocol.tone(150, 700)); featureSnack("本局结束，点「新一局」重来")
                } else {
                    // The board shows the number of pulls survived so far.
                    tvBig.text = "空弹，下一位"; sendLine(Protocol.number(round))
                    sendLine(Protocol.tone(1046, 80))
                }
            }
        }
        prevA = s.a
    }
    btnNew.setOnClickListener { newGame() }
    // No ticker exists here, so the close lambda only stops the poller.
    showFeatureDialog(root, "轮盘赌", { poller.start() }, { poller.stop() })
}

/**
 * Unlike the other games there is no connection check, so this dialog opens even without a board;
 * the draw still sends its number and tone lines.
 */
fun MainActivity.openTruthDare() {
    val ctx = this
    var lastText = "摇一摇或点按钮抽题"
    val root = M3Kit.dialogRoot(ctx)
    val tvBig = bigReadout(ctx, "？")
    val tvCard = TextView(ctx).apply { text = lastText; textSize = 16f; gravity = Gravity.CENTER; setPadding(M3Kit.dp(ctx, 12), M3Kit.dp(ctx, 16), M3Kit.dp(ctx, 12), M3Kit.dp(ctx, 16)) }
    val btnRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    val btnDraw = MaterialButton(ctx).apply { text = "抽一题" }
    val btnAgain = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "换一题" }
    btnRow.addView(btnDraw); btnRow.addView(btnAgain, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = M3Kit.dp(ctx, 10) })
    val tvHint = hintText(ctx, "摇一摇开发板也能抽题；20 条真心话 + 20 条大冒险，聚会破冰利器。")
    root.addView(tvBig); root.addView(tvCard, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 10) })
    root.addView(btnRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(tvHint)

    // Counts draws since the dialog opened; it is shown as the card number and also sent to the
    // board.
    var index = 0
    fun draw() {
        val truth = Random.nextBoolean()
        index++
        val text = if (truth) TRUTHS[Random.nextInt(TRUTHS.size)] else DARES[Random.nextInt(DARES.size)]
        lastText = (if (truth) "真心话 · " else "大冒险 · ") + text
        tvBig.text = "第 $index 题"; tvCard.text = lastText
        // A different pitch for each kind, 784 for truth and 988 for dare, so the kind can be
        // heard without looking.
        sendLine(Protocol.number(index)); sendLine(Protocol.tone(if (truth) 784 else 988, 150))
    }
    btnDraw.setOnClickListener { draw() }
    // Both buttons do the same thing; every draw is independent, so "换一题" can land on the same
    // card again.
    btnAgain.setOnClickListener { draw() }

    val shakeGate = M3Kit.ShakeGate()
    val poller = SensorPoller(400)
    poller.onSnapshot = { s ->
        if (s.g == "shake" && shakeGate.allow(2000)) runOnUiThread { draw() }
    }
    showFeatureDialog(root, "真心话大冒险", { poller.start() }, { poller.stop() })
}

fun MainActivity.openQuizShow() {
    if (!requireConnected(this)) return
    val ctx = this
    var question = QuizBank.random()
    var score = 0
    var streak = 0
    var answered = false
    var prevA = false; var prevB = false
    // Seeded with the first question's id so that it also counts as asked.
    val asked = hashSetOf(question.id)
    val root = M3Kit.dialogRoot(ctx)
    val tvScore = labelText(ctx, "得分 0 · 连对 0").apply { gravity = Gravity.CENTER }
    val tvQ = TextView(ctx).apply { textSize = 15f; setPadding(M3Kit.dp(ctx, 8), M3Kit.dp(ctx, 12), M3Kit.dp(ctx, 8), M3Kit.dp(ctx, 8)) }
    val tvExplain = TextView(ctx).apply { textSize = 12f; setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant)); setPadding(M3Kit.dp(ctx, 8), M3Kit.dp(ctx, 4), M3Kit.dp(ctx, 8), 0) }
    val btnRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    val btnTrue = MaterialButton(ctx).apply { text = "A：说法正确" }
    val btnFalse = MaterialButton(ctx).apply { text = "B：说法错误" }
    btnRow.addView(btnTrue); btnRow.addView(btnFalse, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = M3Kit.dp(ctx, 10) })
    val tvHint = hintText(ctx, "题库 20 题，答对连对有加分手感；开发板实时显示得分。摇一摇换下一题也行。")
    root.addView(tvScore); root.addView(tvQ); root.addView(tvExplain)
    root.addView(btnRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 10) })
    root.addView(tvHint)

    fun render() {
        tvQ.text = question.text
        // Before answering, the line shows which key means true or false; after answering, it
        // shows the explanation.
        tvExplain.text = if (answered) "解析：${question.explain}" else "（在开发板上按 A = 正确 / B = 错误）"
        tvScore.text = "得分 $score · 连对 $streak"
    }
    fun next() {
        // Each shown id, the first question's included, is added to asked, which is passed to
        // QuizBank.random on the next pick.
        question = QuizBank.random(asked); asked.add(question.id); answered = false
        render(); sendLine(Protocol.show(rowsToMatrix(listOf("00000", "00100", "00100", "00000", "00100"))))
    }
    fun answer(yes: Boolean) {
        // Guards against a second answer for the same question, whether it comes from a button, a
        // key or both together, until next() clears the flag.
        if (answered) return
        answered = true
        val correct = (yes == question.answer)
        // The bonus uses the streak before it is increased: three correct answers in a row score
        // 10 + 12 + 14 = 36, and a wrong answer resets the streak to 0 but deducts nothing.
        if (correct) { score += 10 + streak * 2; streak++; sendLine(Protocol.tone(1046, 150)) }
        else { streak = 0; sendLine(Protocol.tone(220, 200)) }
        sendLine(Protocol.number(score)); render()
        // answered stays true for these 1.5 s, so keys and shakes are ignored while the
        // explanation is visible.
        mainHandler.postDelayed({ next() }, 1500)   // 停留 1.5s 再换题
    }
    render()
    btnTrue.setOnClickListener { answer(true) }
    btnFalse.setOnClickListener { answer(false) }

    val shakeGate = M3Kit.ShakeGate()
    val poller = SensorPoller(150)
    poller.onSnapshot = { s ->
        if (!answered) {
            if (s.a && !prevA) answer(true)
            if (s.b && !prevB) answer(false)
        }
        prevA = s.a; prevB = s.b
        // A shake while the explanation shows is ignored: the answer has already queued next().
        if (s.g == "shake" && !answered && shakeGate.allow(2000)) runOnUiThread { next() }
    }
    showFeatureDialog(root, "知识问答", { poller.start() }, { poller.stop() })
}

fun MainActivity.openBlackjack() {
    if (!requireConnected(this)) return
    val ctx = this
    // Each deal replaces the deck with a fresh BlackjackEngine.newDeck(), and every card is taken
    // from index 0.
    var deck = BlackjackEngine.newDeck()
    var mine = ArrayList<BlackjackEngine.Card>()
    var dealer = ArrayList<BlackjackEngine.Card>()
    var playing = false
    var prevA = false; var prevB = false
    val root = M3Kit.dialogRoot(ctx)
    val tvScore = labelText(ctx, "").apply { gravity = Gravity.CENTER }
    val tvMine = bigReadout(ctx, "--")
    val tvDealer = labelText(ctx, "庄家：--").apply { gravity = Gravity.CENTER }
    val tvInfo = labelText(ctx, "点「发牌」开始；游戏中 A = 要牌，B = 停牌").apply { gravity = Gravity.CENTER }
    val btn = MaterialButton(ctx).apply { text = "发牌" }
    val tvHint = hintText(ctx, "标准 21 点规则：A 记 1 或 11、J/Q/K 记 10、庄家 17 以上停；点数会滚动到开发板。")
    root.addView(tvScore); root.addView(tvMine); root.addView(tvDealer); root.addView(tvInfo)
    root.addView(btn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(tvHint)

    fun handText(cards: List<BlackjackEngine.Card>): String = cards.joinToString(" ", transform = BlackjackCardText)
    fun render() {
        tvMine.text = "${BlackjackEngine.bestTotal(mine)} 点"
        // The dealer's whole hand and total are shown during play as well, not only after
        // standing.
        tvDealer.text = "庄家：${handText(dealer)}（${BlackjackEngine.bestTotal(dealer)} 点）"
    }
    fun stand() {
        // Also the guard that stops the board's B key and the post-deal blackjack path from
        // settling a hand twice.
        if (!playing) return
        playing = false; btn.text = "发牌"
        // The dealer draws while dealerShouldHit says so; the deck check stops the loop if the
        // cards run out.
        while (BlackjackEngine.dealerShouldHit(dealer) && deck.isNotEmpty()) dealer.add(deck.removeAt(0))
        render()
        val mineTotal = BlackjackEngine.bestTotal(mine)
        val dealerTotal = BlackjackEngine.bestTotal(dealer)
        // Checks are in order: a bust player loses first; a player blackjack wins unless the
        // dealer also has one, in which case both are 21 and the hand falls through to PUSH.
        // Example: player 20 against a dealer bust at 22 is WIN, and 18 against 18 is PUSH.
        val outcome = when {
            BlackjackEngine.isBust(mine) -> BlackjackEngine.Outcome.LOSE
            BlackjackEngine.isBlackjack(mine) && !BlackjackEngine.isBlackjack(dealer) -> BlackjackEngine.Outcome.BLACKJACK
            BlackjackEngine.isBust(dealer) -> BlackjackEngine.Outcome.WIN
            mineTotal > dealerTotal -> BlackjackEngine.Outcome.WIN
            mineTotal == dealerTotal -> BlackjackEngine.Outcome.PUSH
            else -> BlackjackEngine.Outcome.LOSE
        }
        tvInfo.text = "${outcome.label}（你 $mineTotal : 庄家 $dealerTotal）"
        when (outcome) {
            BlackjackEngine.Outcome.WIN, BlackjackEngine.Outcome.BLACKJACK -> {
                sendLine(Protocol.melody("ODE")); sendLine(Protocol.show(rowsToMatrix(listOf("00000", "01010", "00000", "00100", "01110"))))
            }
            BlackjackEngine.Outcome.PUSH -> sendLine(Protocol.tone(587, 200))
            BlackjackEngine.Outcome.LOSE -> sendLine(Protocol.tone(196, 500))
        }
    }
    fun deal() {
        deck = BlackjackEngine.newDeck(); mine = ArrayList(); dealer = ArrayList()
        // Dealt alternately player, dealer, player, dealer, like a real table.
        mine.add(deck.removeAt(0)); dealer.add(deck.removeAt(0)); mine.add(deck.removeAt(0)); dealer.add(deck.removeAt(0))
        playing = true; btn.text = "游戏中…"; tvInfo.text = "A = 要牌 · B = 停牌"
        sendLine(Protocol.clear()); render(); sendLine(Protocol.number(BlackjackEngine.bestTotal(mine)))
        // A natural 21 settles at once without waiting for B.
        if (BlackjackEngine.isBlackjack(mine)) stand()
    }
    fun hit() {
        if (!playing) return
        mine.add(deck.removeAt(0)); render()
        sendLine(Protocol.number(BlackjackEngine.bestTotal(mine)))
        // A bust ends the hand here without calling stand, so the dealer draws nothing and no
        // outcome line is computed.
        if (BlackjackEngine.isBust(mine)) {
            playing = false; btn.text = "发牌"; tvInfo.text = "爆牌了！点「发牌」再来"
            sendLine(Protocol.show(fullOn())); sendLine(Protocol.tone(160, 600))
        }
    }
    // Ignored while a hand is in play, so the deck cannot be re-dealt mid-hand.
    btn.setOnClickListener { if (!playing) deal() }

    val poller = SensorPoller(120)
    poller.onSnapshot = { s ->
        if (playing) {
            // Hit and stand are posted to the UI thread; both re-check playing, so extra presses
            // after the hand ends do nothing.
            if (s.a && !prevA) runOnUiThread { hit() }
            if (s.b && !prevB) runOnUiThread { stand() }
        }
        prevA = s.a; prevB = s.b
    }
    showFeatureDialog(root, "21 点", { poller.start() }, { poller.stop() })
}

/** 骰子：点按钮或摇一摇开发板掷出 1–6 点，点阵按真实骰子的点位显示。 */
fun MainActivity.openDice() {
    if (!requireConnected(this)) return
    val ctx = this
    var rolls = 0
    val root = M3Kit.dialogRoot(ctx)
    val tvBig = bigReadout(ctx, "？")
    val tvSub = labelText(ctx, "点「掷骰子」或摇一摇开发板").apply { gravity = Gravity.CENTER }
    val btn = MaterialButton(ctx).apply { text = "掷骰子" }
    val tvHint = hintText(ctx, "1–6 点等概率随机，点阵按真实骰子的点位排布；摇一摇 1.5 秒内只算一次。")
    root.addView(tvBig); root.addView(tvSub)
    root.addView(btn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(tvHint)

    fun roll() {
        val face = DicePatterns.randomFace()
        // Counts rolls since the dialog opened, shown in the sub-line.
        rolls++
        tvBig.text = face.toString()
        tvSub.text = "第 $rolls 次 · ${DicePatterns.pips(face)} 点"
        // 点数越大提示音越高：1 点 720 Hz，6 点 1020 Hz
        sendLine(Protocol.show(DicePatterns.matrix(face))); sendLine(Protocol.tone(660 + face * 60, 120))
    }
    btn.setOnClickListener { roll() }

    val shakeGate = M3Kit.ShakeGate()
    val poller = SensorPoller(300)
    // Only a snapshot with the "shake" gesture that passes the gate rolls; the button path is not
    // gated.
    poller.onSnapshot = { s -> if (s.g == "shake" && shakeGate.allow(1500)) roll() }
    showFeatureDialog(root, "骰子", { poller.start() }, { poller.stop() })
}

/** 硬币抛掷：正反面各半随机，点阵显示空心圆（正）/ 实心圆（反），统计本次打开以来的结果。 */
fun MainActivity.openCoin() {
    if (!requireConnected(this)) return
    val ctx = this
    var heads = 0; var tails = 0
    // Newest result is inserted at index 0 and the oldest is dropped once there are more than 20,
    // so the display reads newest to oldest.
    val history = ArrayList<Boolean>()     // 新→旧，最多 20 个
    val root = M3Kit.dialogRoot(ctx)
    val tvBig = bigReadout(ctx, "？")
    val tvStats = labelText(ctx, "共 0 次 · 正面 0 · 反面 0").apply { gravity = Gravity.CENTER }
    val tvHistory = labelText(ctx, "最近：--").apply { gravity = Gravity.CENTER }
    val btn = MaterialButton(ctx).apply { text = "抛硬币" }
    val tvHint = hintText(ctx, "开发板显示空心圆为正面、实心圆为反面；抛得越多，正反比例越接近一半。")
    root.addView(tvBig); root.addView(tvStats); root.addView(tvHistory)
    root.addView(btn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(tvHint)

    btn.setOnClickListener {
        val head = Random.nextBoolean()
        if (head) heads++ else tails++
        history.add(0, head); if (history.size > 20) history.removeAt(history.size - 1)
        // total is at least 1 here because one counter was just increased, so the percentage never
        // divides by zero.
        val total = heads + tails
        tvBig.text = if (head) "正面" else "反面"
        // Integer percentage, truncated: 2 heads in 3 flips shows 66%.
        tvStats.text = "共 $total 次 · 正面 $heads（${heads * 100 / total}%）· 反面 $tails"
        tvHistory.text = "最近：" + history.joinToString(" ") { if (it) "正" else "反" }
        sendLine(Protocol.show(rowsToMatrix(if (head) Patterns.COIN_HEADS else Patterns.COIN_TAILS)))
        sendLine(Protocol.tone(if (head) 1047 else 784, 150))
    }
    // No poller and no callbacks: the coin is driven only by the on-screen button.
    showFeatureDialog(root, "硬币抛掷")
}

/** 反应测试：随机 1.5–4 秒后点阵全亮，亮灯瞬间按开发板 A 或点按钮，记下反应毫秒数；最快纪录存本机。 */
fun MainActivity.openReaction() {
    if (!requireConnected(this)) return
    val ctx = this
    val running = Ref.BooleanRef()
    // Both this tick and onReactionClick compare against SystemClock.uptimeMillis, a monotonic
    // clock, so both sides must keep using it.
    val goAt = Ref.LongRef()               // 亮灯时刻（亮灯前是计划时刻），SystemClock.uptimeMillis
    var prevA = false
    val root = M3Kit.dialogRoot(ctx)
    val tvBig = bigReadout(ctx, "准备")
    val tvBest = labelText(ctx, reactionBestText(ctx)).apply { gravity = Gravity.CENTER }
    val btn = MaterialButton(ctx).apply { text = "开始" }
    val tvHint = hintText(ctx, "点「开始」后盯住开发板，全亮瞬间按 A（或点按钮）；亮灯前按下算抢跑。成绩越小越好。")
    root.addView(tvBig); root.addView(tvBest)
    root.addView(btn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(tvHint)

    // 等亮灯：到点后全亮 + 短鸣，计时起点改为真正亮灯的这一刻
    val tick = M3Kit.Ticker({ 10L }, mainHandler, {
        if (!running.element) return@Ticker false
        if (SystemClock.uptimeMillis() < goAt.element) return@Ticker true
        // Overwrites the planned time with the moment the LEDs were commanded, so lateness of the
        // tick callback is not counted against the player.
        goAt.element = SystemClock.uptimeMillis()
        tvBig.text = "按！"
        sendLine(Protocol.show(fullOn())); sendLine(Protocol.tone(1318, 80))
        false
    })
    // The button and the board's A key share this one listener object, built from the same holders
    // onReactionClick takes.
    val onTap = ReactionClickListener(running, goAt, tvBig, this, tvBest, tick)
    btn.setOnClickListener(onTap)
    val poller = SensorPoller(40)
    poller.onSnapshot = { s ->
        if (s.a && !prevA) onTap.onClick(btn)
        prevA = s.a
    }
    // Clearing running first makes a pending tick callback return false even if it runs before
    // stop takes effect.
    showFeatureDialog(root, "反应测试", { poller.start() }, { running.element = false; poller.stop(); tick.stop() })
}

/**
 * Reads the stored record; 0 means none yet and shows dashes.
 */
private fun reactionBestText(ctx: MainActivity): String {
    val best = Prefs.getReactionBestMs(ctx)
    return if (best > 0) "最快纪录：$best ms" else "最快纪录：--"
}

/**
 * 反应测试的按钮（开发板 A 键也走这里）：不在局中就开局；局中亮灯前按下算抢跑，亮灯后按下记成绩。
 * [running] 是否在一局中；[goAt] 亮灯时刻；[tvBig] 大字读数；[tvBest] 最快纪录行；
 * [ui] 发指令、提示与读写 Prefs；[ticker] 等待亮灯的计时器；[view] 按钮本身。
 */
internal fun onReactionClick(
    running: Ref.BooleanRef, goAt: Ref.LongRef, tvBig: TextView, ui: MainActivity,
    tvBest: TextView, ticker: M3Kit.Ticker, view: View,
) {
    val now = SystemClock.uptimeMillis()
    // The first press of a round starts it; any later press in the same round ends it, either as a
    // false start or as a timed result.
    if (!running.element) {
        running.element = true
        // 1500–3999 ms 后亮灯，无法预判
        goAt.element = now + 1500L + Random.nextInt(2500)
        tvBig.text = "等亮灯…"; (view as? TextView)?.text = "灯亮就点我"
        ui.sendLine(Protocol.clear())
        ticker.start()
        return
    }
    // The round is stopped before the early check, so a false start also cancels the pending
    // light-up.
    running.element = false; ticker.stop()
    (view as? TextView)?.text = "再来一次"
    if (now < goAt.element) {
        tvBig.text = "抢跑了！"
        ui.sendLine(Protocol.show(rowsToMatrix(Patterns.CROSS))); ui.sendLine(Protocol.tone(196, 300))
        return
    }
    // For example, lit at 10000 and pressed at 10245 gives 245 ms.
    val ms = (now - goAt.element).toInt()
    tvBig.text = "$ms ms"
    ui.sendLine(Protocol.number(ms))
    // The old record is read before writing, so the snack below compares against the previous
    // best.
    val best = Prefs.getReactionBestMs(ui)
    // 只有更快才写入（见 Prefs.setReactionBestMs）
    Prefs.setReactionBestMs(ui, ms)
    // best == 0 means no record yet; a result of 0 ms shows no snack.
    if (ms > 0 && (best == 0 || ms < best)) ui.featureSnack("新纪录 $ms ms！")
    // Re-read from Prefs after the write, so the line shows whatever was actually stored.
    tvBest.text = reactionBestText(ui)
}

/** 猜数字：你心里想一个 1–100 的数，App 二分来猜；开发板按 A = 更大、B = 更小，摇一摇 = 猜对了。 */
fun MainActivity.openGuess() {
    if (!requireConnected(this)) return
    val ctx = this
    val game = GuessGame(1, 100)
    var playing = false
    var prevA = false; var prevB = false
    val root = M3Kit.dialogRoot(ctx)
    val tvBig = bigReadout(ctx, "--")
    val tvSub = labelText(ctx, "").apply { gravity = Gravity.CENTER }
    val btnRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    val btnHigher = MaterialButton(ctx).apply { text = "A：更大" }
    val btnLower = MaterialButton(ctx).apply { text = "B：更小" }
    btnRow.addView(btnHigher, LinearLayout.LayoutParams(0, -2, 1f))
    btnRow.addView(btnLower, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = M3Kit.dp(ctx, 10) })
    val btnRow2 = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    val btnCorrect = MaterialButton(ctx).apply { text = "猜对了" }
    val btnRestart = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "重新开局" }
    btnRow2.addView(btnCorrect, LinearLayout.LayoutParams(0, -2, 1f))
    btnRow2.addView(btnRestart, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = M3Kit.dp(ctx, 10) })
    val tvHint = hintText(ctx, "心里想好 1–100 的一个数：二分查找最多 7 次必中。开发板上按 A = 你的数更大、B = 更小，摇一摇 = 猜对了。")
    root.addView(tvBig); root.addView(tvSub)
    root.addView(btnRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(btnRow2, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 6) })
    root.addView(tvHint)

    fun show(guess: Int) {
        tvBig.text = guess.toString()
        // The guess number is rounds + 1 because this guess has not yet been answered.
        tvSub.text = "第 ${game.rounds + 1} 猜 · 范围 ${game.lo}–${game.hi}（剩 ${game.remaining()} 个）"
        sendLine(Protocol.number(guess))
    }
    // Also used by the restart button: it re-enables input and shows game.start()'s return value
    // as the first guess.
    fun start() { playing = true; show(game.start()) }
    fun answer(higher: Boolean) {
        if (!playing) return
        val next = game.answer(higher)
        // A non-null return is the next guess to show; null leads to the contradiction branch
        // below.
        if (next != null) { show(next); return }
        // 范围被答空：前后回答矛盾
        playing = false
        tvBig.text = "？"; tvSub.text = "没有数符合你的回答，是不是记错了？点「重新开局」"
        sendLine(Protocol.show(rowsToMatrix(Patterns.CROSS))); sendLine(Protocol.tone(220, 300))
    }
    fun correct() {
        // After a win or a contradiction, keys, shakes and buttons are ignored until restart, so
        // repeated shakes do not count again.
        if (!playing) return
        playing = false
        // n is the number of guesses game.correct() reports, shown in the result line.
        val n = game.correct()
        tvSub.text = "猜中 ${game.guess}，用了 $n 次！"
        sendLine(Protocol.show(rowsToMatrix(Patterns.CHECK))); sendLine(Protocol.melody("POWER_UP"))
    }
    btnHigher.setOnClickListener { answer(true) }
    btnLower.setOnClickListener { answer(false) }
    btnCorrect.setOnClickListener { correct() }
    btnRestart.setOnClickListener { start() }
    start()

    val shakeGate = M3Kit.ShakeGate()
    val poller = SensorPoller(150)
    poller.onSnapshot = { s ->
        if (s.a && !prevA) answer(true)
        if (s.b && !prevB) answer(false)
        prevA = s.a; prevB = s.b
        if (s.g == "shake" && shakeGate.allow(2000)) correct()
    }
    showFeatureDialog(root, "猜数字", { poller.start() }, { poller.stop() })
}

/**
 * 石头剪刀布：点三个按钮之一出拳，开发板随机出拳并显示在点阵上，先赢两局者胜（三局两胜，平局不算）。
 * 「真人对战」按钮让开发板连出三拳，你用真手势对决、自己判胜负。
 */
fun MainActivity.openRps() {
    if (!requireConnected(this)) return
    val ctx = this
    // Shared by the pick and human-match listeners, so neither can act while a reveal is waiting.
    val busy = Ref.BooleanRef()            // 开发板出拳揭晓前为 true，挡住连点
    val mine = Ref.ObjectRef<Move?>()      // 你这一回合出的拳
    val winsMe = Ref.IntRef(); val winsBoard = Ref.IntRef()
    // Holds round numbers 1, 2, 3… in order, so its size is the count of rounds played in this
    // match, including draws.
    val played = HashSet<Int>()            // 本场已打过的回合号（含平局）
    val real1 = Ref.ObjectRef<Move?>(); val real2 = Ref.ObjectRef<Move?>(); val real3 = Ref.ObjectRef<Move?>()
    val root = M3Kit.dialogRoot(ctx)
    val tvBig = bigReadout(ctx, "出拳吧")
    val tvScore = labelText(ctx, "你 0 : 0 开发板").apply { gravity = Gravity.CENTER }
    val tvRound = labelText(ctx, "三局两胜 · 第 1 回合").apply { gravity = Gravity.CENTER }
    val pickRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    val onPick = RpsPickClickListener(busy, mine, winsMe, winsBoard, this, tvBig, tvScore, tvRound, played)
    // One button per Move entry, each tagged with its Move; the shared listener reads the tag to
    // know which was pressed.
    Move.entries.forEachIndexed { i, m ->
        val b = MaterialButton(ctx).apply { text = m.label; tag = m; setOnClickListener(onPick) }
        pickRow.addView(b, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) marginStart = M3Kit.dp(ctx, 8) })
    }
    val btnReal = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "真人对战：开发板出第 1 拳" }
    btnReal.setOnClickListener(RpsHumanMatchClickListener(busy, real1, real2, real3, btnReal, tvBig, this, tvScore, tvRound))
    val tvHint = hintText(ctx, "开发板的出拳完全随机；分出胜负后再出拳即开始新的一场。")
    root.addView(tvBig); root.addView(tvScore); root.addView(tvRound)
    root.addView(pickRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(btnReal, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 6) })
    root.addView(tvHint)
    // 关窗时作废尚未揭晓的回合
    showFeatureDialog(root, "石头剪刀布", null, { mine.element = null })
}

/**
 * 出拳按钮（按钮的 tag 是 [Move]）：上一场已分胜负就先清零开新场，记下你的拳，
 * 0.6 秒后由 [RpsRevealRunnable] 揭晓开发板的拳。
 */
internal fun onRpsPickClick(
    busy: Ref.BooleanRef, mine: Ref.ObjectRef<Move?>, winsMe: Ref.IntRef, winsBoard: Ref.IntRef, ui: MainActivity,
    tvBig: TextView, tvScore: TextView, tvRound: TextView, played: HashSet<Int>, view: View,
) {
    // A view whose tag is not a Move is ignored.
    val move = view.tag as? Move ?: return
    if (busy.element) return
    // A finished match is reset on the next pick, so the following reveal starts the new match at
    // 0 : 0.
    if (winsMe.element >= 2 || winsBoard.element >= 2) {
        winsMe.element = 0; winsBoard.element = 0; played.clear()
        tvScore.text = "你 0 : 0 开发板"
    }
    busy.element = true
    mine.element = move
    tvBig.text = "你出 ${move.label}…"
    tvRound.text = "开发板出拳中…"
    ui.sendLine(Protocol.clear()); ui.sendLine(Protocol.tone(660, 80))
    // The board's move is revealed 600 ms later; busy stays true until then.
    mainHandler.postDelayed(RpsRevealRunnable(mine, played, busy, ui, tvBig, tvScore, tvRound, winsMe, winsBoard), 600)
}

/**
 * 揭晓本回合：开发板随机出拳并显示在点阵上，按 [RpsJudge] 判胜负、记分；
 * 任一方先赢 2 局即结束本场。弹窗已关（[mine] 被清空）时什么也不做。
 */
internal fun revealRpsRound(
    mine: Ref.ObjectRef<Move?>, played: HashSet<Int>, busy: Ref.BooleanRef, ui: MainActivity,
    tvBig: TextView, tvScore: TextView, tvRound: TextView, winsMe: Ref.IntRef, winsBoard: Ref.IntRef,
) {
    // busy is cleared before the null check, so a voided round does not leave the buttons blocked.
    busy.element = false
    val you = mine.element ?: return
    // The move is consumed, so a second reveal posted for the same pick would return at the check
    // above.
    mine.element = null
    val board = RpsJudge.randomMove()
    val result = RpsJudge.judge(you, board)
    // A draw adds to neither side, so a match can run longer than three rounds.
    if (result == RpsJudge.WIN) winsMe.element++ else if (result == RpsJudge.LOSE) winsBoard.element++
    played.add(played.size + 1)
    tvBig.text = "${you.label} vs ${board.label}"
    tvScore.text = "你 ${winsMe.element} : ${winsBoard.element} 开发板"
    ui.sendLine(Protocol.show(rowsToMatrix(board.rows)))
    val verdict = when (result) { RpsJudge.WIN -> "这回合你赢"; RpsJudge.LOSE -> "这回合开发板赢"; else -> "平局" }
    when {
        winsMe.element >= 2 -> { tvRound.text = "你赢下三局两胜！再出拳开始新一场"; ui.sendLine(Protocol.melody("POWER_UP")) }
        winsBoard.element >= 2 -> { tvRound.text = "开发板胜出！再出拳开始新一场"; ui.sendLine(Protocol.melody("POWER_DOWN")) }
        else -> {
            tvRound.text = "$verdict · 第 ${played.size + 1} 回合"
            // Pitch follows the result: 1046 for a round win, 220 for a loss, 523 for a draw.
            ui.sendLine(Protocol.tone(if (result == RpsJudge.WIN) 1046 else if (result == RpsJudge.LOSE) 220 else 523, 150))
        }
    }
}

/**
 * 「真人对战」按钮：开发板依次出第 1、2、3 拳，分别记在 [first]、[second]、[third]；
 * 三拳出完后再点，清空重来。揭晓回合进行中（[busy]）时不响应。
 */
internal fun onRpsHumanMatchClick(
    busy: Ref.BooleanRef, first: Ref.ObjectRef<Move?>, second: Ref.ObjectRef<Move?>, third: Ref.ObjectRef<Move?>,
    button: MaterialButton, tvBig: TextView, ui: MainActivity, tvScore: TextView, tvRound: TextView, view: View,
) {
    // Shares busy with the pick buttons, so it does nothing while a normal reveal is pending.
    if (busy.element) return
    val slots = listOf(first, second, third)
    // After all three moves are filled, the next click clears them, so k below is never -1.
    if (slots.all { it.element != null }) slots.forEach { it.element = null }
    // The first empty slot gets the new move: clicks 1, 2, 3 fill slots 0, 1, 2, and a fourth
    // click starts again from slot 0.
    val k = slots.indexOfFirst { it.element == null }
    val m = RpsJudge.randomMove()
    slots[k].element = m
    tvBig.text = "开发板：${m.label}"
    tvScore.text = "真人对战 · 亮出你的手势，自己判胜负"
    // Empty slots show "--", so the line shows the moves made so far.
    tvRound.text = slots.mapIndexed { i, r -> "第 ${i + 1} 拳 ${r.element?.label ?: "--"}" }.joinToString(" · ")
    ui.sendLine(Protocol.show(rowsToMatrix(m.rows))); ui.sendLine(Protocol.tone(784, 120))
    // k == 2 means the third move was just made, so the label offers a new set of three; otherwise
    // it names the next move number, k + 2.
    button.text = if (k == 2) "真人对战：再来三拳" else "真人对战：开发板出第 ${k + 2} 拳"
}
