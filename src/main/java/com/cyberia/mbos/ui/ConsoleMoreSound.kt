/*
 * Extension functions on MainActivity that each open a sound-tool dialog and drive the connected
 * board by sending Protocol command lines through sendLine. Every opener first returns early
 * unless requireConnected(this) passes. Timed playback runs in one of two ways: background threads
 * that sleep between steps (playToneSeq, the demo and the melody mix), or an M3Kit.Ticker on
 * mainHandler whose body reports whether to continue (metronome and siren). State shared between
 * listeners, helper objects and threads lives in Ref holders or captured locals. The dialogs that
 * keep playing pass a dismiss callback that clears that state, so playback stops at its next
 * check.
 */
package com.cyberia.mbos.ui

import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.slider.Slider
import com.cyberia.mbos.MainActivity
import com.cyberia.mbos.R
import com.cyberia.mbos.util.Melodies
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

// 声音工具：播放音调、播放旋律、一键演示、节拍器、门铃、警报器、音效板、谱曲台、旋律串烧。

/**
 * 在后台线程依次播放一串（频率 Hz, 时长 ms）；频率 0 为休止，只等不发声。
 * 每个音之前问一次 [keepOn]，false 即停；每个音后多等 [gapMs]。播完或被停后调用 [onEnd]。
 */
internal fun playToneSeq(
    tones: List<Pair<Int, Int>>, gapMs: Long,
    send: (Int, Int) -> Unit, keepOn: () -> Boolean, onEnd: () -> Unit,
) {
    // One new thread per call, so each call runs independently; callers that must avoid overlap
    // guard this themselves with their own flag.
    Thread {
        try {
            for ((f, ms) in tones) {
                // The check comes before each note, so a stop never cuts a note already sent; it
                // only prevents the next one.
                if (!keepOn()) break
                // A rest (f == 0) or a negative frequency sends nothing but still takes its full
                // time in the sleep below.
                if (f > 0) send(f, ms)
                // Each step costs ms + gapMs, so [(880,120),(0,80)] with gapMs 20 takes 140 + 100
                // = 240 ms.
                Thread.sleep(ms + gapMs)
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()   // 安静中断，绝不空转
        } finally { onEnd() }
    }.start()
}

/** 播放音调：填频率与时长，由板载喇叭发声。 */
fun MainActivity.openTone() {
    if (!requireConnected(this)) return
    val view = LayoutInflater.from(this).inflate(R.layout.dialog_tone, null)
    val etFreq = view.findViewById<EditText>(R.id.etFreq)!!
    val etDur = view.findViewById<EditText>(R.id.etDur)!!
    view.findViewById<View>(R.id.btnPlay)!!.setOnClickListener {
        val f = etFreq.text.toString().trim().toIntOrNull()
        val ms = etDur.text.toString().trim().toIntOrNull()
        // Checks run in order, so a missing frequency is reported before any duration problem; an
        // empty or non-numeric duration gets the same message as an out-of-range one.
        when {
            f == null -> featureSnack("频率要填数字（Hz）")
            f !in 20..20000 -> featureSnack("频率请在 20–20000 Hz 之间")
            ms == null || ms !in 10..10000 -> featureSnack("时长请填 10–10000 毫秒")
            else -> sendLine(Protocol.tone(f, ms))
        }
    }
    showFeatureDialog(view, getString(R.string.func_tone))
}

/** 播放旋律：21 首内置曲目，点一首即在开发板播放。 */
fun MainActivity.openMelody() {
    if (!requireConnected(this)) return
    val ctx = this
    val root = M3Kit.dialogRoot(ctx)
    val tvNow = labelText(ctx, "点一首即在开发板播放").apply { gravity = Gravity.CENTER }
    val group = ChipGroup(ctx)
    // One chip per entry in Melodies.NAMES; the chip text is the same string passed to
    // Protocol.melody.
    Melodies.NAMES.forEach { name ->
        group.addView(Chip(ctx).apply {
            text = name
            setOnClickListener { sendLine(Protocol.melody(name)); tvNow.text = "正在播放：$name" }
        })
    }
    root.addView(tvNow)
    root.addView(group, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 8) })
    root.addView(hintText(ctx, "曲名与开发板内置旋律一致；新点一首会打断正在播放的那首。"))
    showFeatureDialog(root, "播放旋律")
}

/** 一键演示：依次滚动文字、显示两个图案、播放一段旋律；控制台退出即停。 */
fun MainActivity.openDemo() {
    if (!requireConnected(this)) return
    val ui = this
    featureSnack(getString(R.string.demo_started))
    // Each pair is a command line and the wait after sending it. The waits sum to 3500 + 1200 +
    // 1200 + 1500 = 7400 ms, and the final clear needs no wait.
    val steps = listOf(
        Protocol.scroll("Hello!") to 3500L,
        Protocol.show(rowsToMatrix(Patterns.HEART)) to 1200L,
        Protocol.show(rowsToMatrix(Patterns.SMILE)) to 1200L,
        Protocol.melody("POWER_UP") to 1500L,
        Protocol.clear() to 0L,
    )
    Thread {
        try {
            for ((line, wait) in steps) {
                // The activity is checked only before each step, so a step whose sleep has already
                // started still finishes.
                if (ui.isFinishing || ui.isDestroyed) break
                // Lines are sent from the UI thread even though the timing loop runs on this
                // worker.
                ui.runOnUiThread { ui.sendLine(line) }
                Thread.sleep(wait)
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }.start()
}

/**
 * The accent is exactly twice the normal beat (1760 = 2 × 880), an octave higher.
 */
private const val METRO_ACCENT_HZ = 1760
private const val METRO_BEAT_HZ = 880

/** 节拍器：BPM 40–240，2/4、3/4、4/4、6/8 拍，每小节首拍重音（高音 + 点阵全亮）。 */
fun MainActivity.openMetronome() {
    if (!requireConnected(this)) return
    val ctx = this
    // Ref holders let the separate tick and button objects read and write the same flag, count and
    // meter as these closures.
    val running = Ref.BooleanRef()
    val beat = Ref.IntRef()                          // 开始以来的拍数
    val meter = Ref.LongRef().apply { element = 4L } // 每小节拍数
    var bpm = 120
    val root = M3Kit.dialogRoot(ctx)
    val tvBig = bigReadout(ctx, "$bpm BPM")
    val tvBeat = labelText(ctx, "○ ○ ○ ○").apply { gravity = Gravity.CENTER }
    val slider = Slider(ctx).apply { valueFrom = 40f; valueTo = 240f; stepSize = 1f; value = bpm.toFloat() }
    // Only bpm changes here; the ticker reads it through its interval lambda, 60000 / 120 = 500 ms
    // per beat by default.
    slider.addOnChangeListener { _, v, _ -> bpm = v.toInt(); tvBig.text = "$bpm BPM" }
    val meterGroup = ChipGroup(ctx).apply { isSingleSelection = true }
    listOf("2/4" to 2, "3/4" to 3, "4/4" to 4, "6/8" to 6).forEach { (label, n) ->
        meterGroup.addView(Chip(ctx).apply {
            text = label; isCheckable = true; isChecked = n == 4
            // Changing the meter does not reset the beat count, so the next accent falls wherever
            // the running count next divides evenly by the new meter.
            setOnClickListener { meter.element = n.toLong() }
        })
    }
    val btn = MaterialButton(ctx).apply { text = "开始" }
    root.addView(tvBig); root.addView(tvBeat); root.addView(slider); root.addView(meterGroup)
    root.addView(btn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(hintText(ctx, "拖动滑块调速度，速度和拍号在播放中改也即时生效；每小节第一拍音高加倍、点阵全亮。"))

    // The tick body shares beat, meter and running with the button listener, and it reports
    // running.element after every tick.
    val tickBody = MetronomeTickRunnable(tvBeat, beat, this, meter, running)
    // 间隔每拍重算，所以播放中改 BPM 下一拍就生效
    val tick = M3Kit.Ticker({ 60_000L / bpm }, mainHandler, { tickBody.run(); running.element })
    btn.setOnClickListener(MetronomeButtonClickListener(running, btn, beat, tick, this))
    // Dismissing clears running and stops the ticker but, unlike the stop button, sends no clear
    // line to the board.
    showFeatureDialog(root, "节拍器", null, { running.element = false; tick.stop() })
}

/**
 * 节拍器开始 / 停止：开始时拍数归零并启动 [ticker]，停止时关掉它并清屏。
 */
internal fun onMetronomeButtonClick(
    running: Ref.BooleanRef, button: MaterialButton, beat: Ref.IntRef, ticker: M3Kit.Ticker,
    ui: MainActivity, view: View,
) {
    // A single button toggles between states, with running as the only record of which state is
    // current.
    if (running.element) {
        running.element = false; ticker.stop(); button.text = "开始"
        ui.sendLine(Protocol.clear())
    } else {
        // Resetting beat to 0 makes the first tick after start an accent.
        running.element = true; beat.element = 0; button.text = "停止"
        ticker.start()
    }
}

/**
 * 节拍器的一拍：小节首拍（拍数能被 [meter] 整除）发高音并全亮，其余发低音并显示小十字；
 * [tvBeat] 用 ●/○ 标出当前是第几拍。停止后或控制台已退出则不发声。
 */
internal fun runMetronomeTick(
    tvBeat: TextView, beat: Ref.IntRef, ui: MainActivity, meter: Ref.LongRef, running: Ref.BooleanRef,
) {
    if (!running.element || ui.isFinishing || ui.isDestroyed) return
    // coerceAtLeast(1) keeps the modulo below from dividing by zero if meter ever holds 0 or a
    // negative value.
    val n = meter.element.toInt().coerceAtLeast(1)
    // pos is read before the increment. In 3/4, counts 0, 1, 2, 3 give pos 0, 1, 2, 0, so every
    // third beat is accented.
    val pos = beat.element % n
    beat.element++
    if (pos == 0) {
        ui.sendLine(Protocol.tone(METRO_ACCENT_HZ, 60)); ui.sendLine(Protocol.show(fullOn()))
    } else {
        ui.sendLine(Protocol.tone(METRO_BEAT_HZ, 40)); ui.sendLine(Protocol.show(rowsToMatrix(Patterns.STAR)))
    }
    // This draws n markers with only the current position filled; in 4/4 at pos 1 it shows ○ ● ○
    // ○.
    tvBeat.text = (0 until n).joinToString(" ") { if (it == pos) "●" else "○" }
}

// 门铃的两种音色：叮咚（E6 → C6）与电子（三音上行两遍）
private val DOORBELL_DINGDONG = listOf(1319 to 350, 1047 to 600)
/**
 * Each entry is (Hz, ms). One electronic ring lasts 5 × 90 + 200 = 650 ms before gaps, against 950
 * ms for ding-dong.
 */
private val DOORBELL_ELECTRONIC = listOf(1568 to 90, 1976 to 90, 2349 to 90, 1568 to 90, 1976 to 90, 2349 to 200)

/** 门铃：叮咚 / 电子两种音色，可连响 1–3 声；弹窗关闭或控制台退出即停。 */
fun MainActivity.openDoorbell() {
    if (!requireConnected(this)) return
    val ctx = this
    val playing = Ref.BooleanRef()
    var electronic = false
    var times = 1
    val root = M3Kit.dialogRoot(ctx)
    val tvBig = bigReadout(ctx, "叮咚")
    val styleGroup = ChipGroup(ctx).apply { isSingleSelection = true }
    listOf("叮咚", "电子").forEachIndexed { i, label ->
        styleGroup.addView(Chip(ctx).apply {
            text = label; isCheckable = true; isChecked = i == 0
            setOnClickListener { electronic = i == 1; tvBig.text = label }
        })
    }
    val timesGroup = ChipGroup(ctx).apply { isSingleSelection = true }
    listOf(1, 2, 3).forEach { n ->
        timesGroup.addView(Chip(ctx).apply {
            text = "$n 声"; isCheckable = true; isChecked = n == times
            setOnClickListener { times = n }
        })
    }
    val btn = MaterialButton(ctx).apply { text = "按门铃" }
    root.addView(tvBig); root.addView(styleGroup); root.addView(timesGroup)
    root.addView(btn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(hintText(ctx, "把开发板放在门口当门铃；连响时每声之间停 0.3 秒。响铃中再按不会叠加。"))

    val alive = DoorbellAliveCheck(this)
    val stop = DoorbellStopFlag(playing)
    btn.setOnClickListener {
        // While a sequence is playing, presses are ignored, so rings never stack.
        if (playing.element) return@setOnClickListener
        playing.element = true
        val one = if (electronic) DOORBELL_ELECTRONIC else DOORBELL_DINGDONG
        // Each ring is followed by a 300 ms rest. Two ding-dong rings give 6 steps, and with the
        // 30 ms gap each ring takes 380 + 630 + 330 = 1340 ms, or 2680 ms in all.
        val seq = (1..times).flatMap { one + (0 to 300) }
        // The flag is cleared by stop as onEnd, so the button comes back after the last rest, or
        // after an early stop caused by the dialog closing or the activity check.
        playToneSeq(seq, 30, DoorbellToneSender(this), { playing.element && alive() }, stop)
    }
    // The same stop object serves as the dismiss callback, so closing the dialog makes keepOn
    // false before the next note.
    showFeatureDialog(root, "门铃", null, stop)
}

/** 警报器：600–1500 Hz 往复扫频，速度三档，每到一端点阵全亮 / 全灭交替（声光齐鸣）。 */
fun MainActivity.openSiren() {
    if (!requireConnected(this)) return
    val ctx = this
    // Plain captured locals are enough here because the ticker body, the button and stop() all run
    // on the UI side through mainHandler and listeners.
    var on = false
    var stepMs = 60L
    var freq = 600
    var up = true
    var lit = false
    val root = M3Kit.dialogRoot(ctx)
    val tvBig = bigReadout(ctx, "待机")
    val speedGroup = ChipGroup(ctx).apply { isSingleSelection = true }
    listOf("慢" to 90L, "中" to 60L, "快" to 30L).forEach { (label, ms) ->
        speedGroup.addView(Chip(ctx).apply {
            text = label; isCheckable = true; isChecked = ms == stepMs
            setOnClickListener { stepMs = ms }
        })
    }
    val btn = MaterialButton(ctx).apply { text = "拉响警报" }
    root.addView(tvBig); root.addView(speedGroup)
    root.addView(btn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(hintText(ctx, "每步升降 50 Hz，「快」档一个来回约 1 秒；注意音量，别吓到别人。"))

    // Kotlin's BooleanArray starts all false, so this 5×5 matrix means every LED off.
    val dark = Array(5) { BooleanArray(5) }
    val tick = M3Kit.Ticker({ stepMs }, mainHandler, {
        if (!on || isFinishing || isDestroyed) return@Ticker false
        // The step is 50 Hz. From 600 it takes 18 ticks to reach 1500, so a full round trip at the
        // fast 30 ms step is 36 × 30 = 1080 ms.
        freq += if (up) 50 else -50
        // 到端点就掉头并换灯
        if (freq >= 1500 || freq <= 600) {
            // up becomes true only at the lower end. lit starts false on each start, so the first
            // endpoint (1500 Hz) turns the matrix fully on.
            up = freq <= 600; lit = !lit
            sendLine(Protocol.show(if (lit) fullOn() else dark))
        }
        // Each tone lasts as long as one tick, so the sweep sounds continuous.
        sendLine(Protocol.tone(freq, stepMs.toInt()))
        tvBig.text = "$freq Hz"
        true
    })
    // The on guard makes stop() safe to reach twice, from the button and again from the dismiss
    // callback.
    fun stop() {
        if (!on) return
        on = false; tick.stop(); btn.text = "拉响警报"; tvBig.text = "待机"
        sendLine(Protocol.clear())
    }
    btn.setOnClickListener {
        if (on) { stop(); return@setOnClickListener }
        // These values are reset on every start, so each run sweeps upward from 600 Hz whatever
        // state the last run ended in.
        on = true; freq = 600; up = true; lit = false; btn.text = "停止"
        tick.start()
    }
    showFeatureDialog(root, "警报器", null, { stop() })
}

// 音效板：8 个常用音效，每个是一串（频率, 时长）；频率 0 为停顿
private val SOUNDBOARD: List<Pair<String, List<Pair<Int, Int>>>> = listOf(
    "提示" to listOf(880 to 120),
    "成功" to listOf(523 to 100, 659 to 100, 784 to 100, 1047 to 250),
    "失败" to listOf(392 to 200, 330 to 200, 262 to 400),
    "警告" to listOf(1200 to 150, 0 to 80, 1200 to 150, 0 to 80, 1200 to 150),
    "金币" to listOf(988 to 80, 1319 to 300),
    "激光" to listOf(2000 to 40, 1700 to 40, 1400 to 40, 1100 to 40, 800 to 40, 500 to 60),
    "跳跃" to listOf(400 to 50, 600 to 50, 800 to 50, 1000 to 80),
    "倒计时" to listOf(880 to 150, 0 to 850, 880 to 150, 0 to 850, 880 to 150, 0 to 850, 1760 to 500),
)

/** 音效板：8 个常用音效一键播放；点新音效会停掉正在播的那个。 */
fun MainActivity.openSoundboard() {
    if (!requireConnected(this)) return
    val ctx = this
    // This is a var because each press swaps in a fresh flag; the stop-flag objects built from it
    // read the value current at that moment.
    var current = Ref.BooleanRef()
    val root = M3Kit.dialogRoot(ctx)
    val tvNow = labelText(ctx, "点一个音效在开发板播放").apply { gravity = Gravity.CENTER }
    root.addView(tvNow)
    val alive = SoundboardAliveCheck(this)
    // Eight entries in pairs give four rows of two buttons. Each button is weighted 1, and the
    // second gets a start margin.
    SOUNDBOARD.chunked(2).forEach { pair ->
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        pair.forEachIndexed { i, (name, tones) ->
            row.addView(MaterialButton(ctx).apply {
                text = name
                setOnClickListener {
                    // This clears the previous sequence's own flag, so that thread halts before
                    // its next note.
                    SoundboardStopFlag(current).invoke()
                    // A separate flag per press lets the old thread's onEnd clear only its own
                    // flag and leave the new one running.
                    val playing = Ref.BooleanRef().apply { element = true }
                    current = playing
                    tvNow.text = "正在播放：$name"
                    // The gap is 20 ms, so the 倒计时 entry runs (150+20) + (850+20) three times plus
                    // 520, 3640 ms in all.
                    playToneSeq(tones, 20, SoundboardToneSender(this@openSoundboard), { playing.element && alive() }, SoundboardStopFlag(playing))
                }
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) marginStart = M3Kit.dp(ctx, 8) })
        }
        root.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 6) })
    }
    root.addView(hintText(ctx, "课堂提示、游戏配音都好用；关掉窗口即停止播放。"))
    // The dismiss callback clears whichever flag is current when the dialog closes.
    showFeatureDialog(root, "音效板", null, { SoundboardStopFlag(current).invoke() })
}

/** 谱曲台：按 [TuneParser] 的语法写谱，可套用示例曲谱，点播放即在开发板上逐音演奏。 */
fun MainActivity.openTunePad() {
    if (!requireConnected(this)) return
    val ctx = this
    val playing = Ref.BooleanRef()
    val root = M3Kit.dialogRoot(ctx)
    val et = EditText(ctx).apply {
        hint = "如 c4:4 d e f g:8，r 为休止"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 3; gravity = Gravity.TOP; textSize = 15f; typeface = Typeface.MONOSPACE
    }
    val exGroup = ChipGroup(ctx)
    TuneParser.EXAMPLES.forEach { (title, tune) ->
        exGroup.addView(Chip(ctx).apply { text = title; setOnClickListener { et.setText(tune) } })
    }
    val tvInfo = labelText(ctx, "")
    val btnRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    val btnPlay = MaterialButton(ctx).apply { text = "播放" }
    val btnStop = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "停止"; isEnabled = false }
    btnRow.addView(btnPlay); btnRow.addView(btnStop, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = M3Kit.dp(ctx, 10) })
    root.addView(et); root.addView(exGroup); root.addView(tvInfo)
    root.addView(btnRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 10) })
    root.addView(hintText(ctx, "语法：音名 c d e f g a b（可加 # 或 b 升降）+ 八度 + 可选「:时值」，时值 4 为一拍（500 ms）；r 为休止；八度和时值省略时沿用上一个。"))

    val stop = TunePadStopButton(playing, this, btnStop)
    btnPlay.setOnClickListener {
        // The text is parsed before the playing check, so an empty score is reported even while a
        // tune is playing.
        val notes = TuneParser.parse(et.text.toString())
        if (notes.isEmpty()) { featureSnack("先写几个音符，或点上面的示例"); return@setOnClickListener }
        // A second press while playing is ignored; the user must stop first or wait for the onEnd
        // to clear the flag.
        if (playing.element) return@setOnClickListener
        playing.element = true; btnStop.isEnabled = true
        // Rests map to frequency 0, which playToneSeq treats as silence. Other notes are rounded
        // to whole Hz for the tone command.
        val seq = notes.map { (if (it.rest) 0 else it.freqHz.roundToInt()) to TuneParser.durMs(it) }
        // The estimate is beats × BEAT_MS / 1000; 8 beats at the 500 ms beat from the hint show as
        // 4.0 seconds. It leaves out the per-note gap.
        tvInfo.text = "共 ${notes.size} 个音 · 约 ${"%.1f".format(notes.sumOf { it.beats } * TuneParser.BEAT_MS / 1000)} 秒"
        // durMs 已给每个音留出 10 ms 间隙，这里补回，节拍不走样
        playToneSeq(seq, 10, TunePadToneSender(this), TunePadPlayingCheck(playing, this), stop)
    }
    btnStop.setOnClickListener { stop() }
    showFeatureDialog(root, "谱曲台", null, stop)
}

/** 一首内置旋律的时长（ms），未知曲名为 0。 */
private fun melodyMs(name: String): Long =
    Melodies.tune(name)?.let { t -> Melodies.parse(t).sumOf { it.durMs }.toLong() } ?: 0L

/** 旋律串烧：21 首内置旋律多选，勾选顺序即播放顺序，一首播完接下一首。 */
fun MainActivity.openMelodyMix() {
    if (!requireConnected(this)) return
    val ctx = this
    val order = ArrayList<String>()
    var playing = false
    val root = M3Kit.dialogRoot(ctx)
    val tvOrder = labelText(ctx, "依次勾选曲目，勾选顺序即播放顺序")
    val group = ChipGroup(ctx)
    Melodies.NAMES.forEach { name ->
        group.addView(Chip(ctx).apply {
            text = name; isCheckable = true
            setOnClickListener {
                // Checking appends and unchecking removes, so the list keeps the click order.
                // Re-checking a title moves it to the end.
                if (isChecked) order.add(name) else order.remove(name)
                tvOrder.text = if (order.isEmpty()) "依次勾选曲目，勾选顺序即播放顺序" else "${order.size} 首：" + order.joinToString(" → ")
            }
        })
    }
    val tvNow = labelText(ctx, "").apply { gravity = Gravity.CENTER }
    val btnRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    val btnPlay = MaterialButton(ctx).apply { text = "连续播放" }
    val btnStop = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "停止"; isEnabled = false }
    btnRow.addView(btnPlay); btnRow.addView(btnStop, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = M3Kit.dp(ctx, 10) })
    root.addView(tvOrder); root.addView(group); root.addView(tvNow)
    root.addView(btnRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 10) })
    root.addView(hintText(ctx, "曲与曲之间停 0.6 秒；停止会在当前这首播完后生效。"))

    btnPlay.setOnClickListener {
        if (order.isEmpty()) { featureSnack("先勾选至少一首"); return@setOnClickListener }
        // Repeated presses while a medley runs are ignored; the flag is cleared only in the
        // worker's finally block or by stop and dismiss.
        if (playing) return@setOnClickListener
        playing = true; btnStop.isEnabled = true
        // This snapshot keeps chips toggled during playback from changing the running list.
        val list = order.toList()
        Thread {
            try {
                for ((i, name) in list.withIndex()) {
                    // Stop is only checked here, between titles, because the sleep below is never
                    // interrupted by the stop button.
                    if (!playing || ctx.isFinishing || ctx.isDestroyed) break
                    ctx.runOnUiThread { tvNow.text = "正在播放 ${i + 1}/${list.size}：$name"; ctx.sendLine(Protocol.melody(name)) }
                    // The wait is the melody's computed length plus a 600 ms pause. A title
                    // melodyMs cannot resolve waits just the 600 ms.
                    Thread.sleep(melodyMs(name) + 600)
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            } finally {
                // Runs however the loop ends, so Play is accepted again and the Stop button is
                // disabled afterwards.
                playing = false
                ctx.runOnUiThread { btnStop.isEnabled = false; tvNow.text = "播放结束" }
            }
        }.start()
    }
    // This only clears the flag; the current title and its pause play out before the loop exits.
    btnStop.setOnClickListener { playing = false }
    showFeatureDialog(root, "旋律串烧", null, { playing = false })
}
