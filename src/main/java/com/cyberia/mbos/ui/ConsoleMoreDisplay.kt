/*
 * Builds the console's display dialogs as extensions of MainActivity, and each one ends by sending
 * text lines built by Protocol through sendLine. The marquee, big-digit playback and night-light
 * breathing run a background thread that sleeps between steps and posts every send back with
 * runOnUiThread. These loops stop when shared flags go false, and the marquee and night light also
 * compare a captured run number so a stale thread leaves on its own. The one-field dialogs combine
 * inputDialogView with showSendDialog, check the input before requireConnected, and stay open
 * until their onSend block returns true.
 */
package com.cyberia.mbos.ui

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.cyberia.mbos.MainActivity
import com.cyberia.mbos.PreviewActivity
import com.cyberia.mbos.R
import com.cyberia.mbos.databinding.DialogEmojiBinding
import com.cyberia.mbos.util.themeColor

/**
 * 控制台「更多」里的显示类功能。
 * 后台线程按字数折算等待，再回主线程发下一条显示指令。
 */
fun MainActivity.openMarquee() {
    val ctx = this
    // Blocks a second Start while a run is live; the Stop button and the thread's finally block
    // set it back to false.
    var sending = false
    var sendRun = 0  // 每次开始走播加一；旧线程见编号变了就退出
    val root = M3Kit.dialogRoot(ctx)
    val et = EditText(ctx).apply { hint = "输入要走播报的文字"; inputType = InputType.TYPE_CLASS_TEXT; setText("星禾 MB · 欢迎使用"); textSize = 15f }
    // Read again at every sleep, so picking another speed mid-run changes the next wait, not the
    // one in progress.
    var perCharMs = 190L  // 走播步进（ms/字符）
    val speedGroup = ChipGroup(ctx).apply {
        isSingleSelection = true
        // The chip whose value equals the current default starts checked, so 190 marks "中".
        listOf("慢" to 320L, "中" to 190L, "快" to 90L).forEach { (name, v) ->
            addView(Chip(ctx).apply { text = name; isCheckable = true; isChecked = v == perCharMs; setOnClickListener { perCharMs = v } })
        }
    }
    // Also read each round, so changing it during a run changes when the loop breaks.
    var repeatCount = 1  // 0=无限
    val repeatGroup = ChipGroup(ctx).apply {
        isSingleSelection = true
        listOf("1 遍" to 1, "3 遍" to 3, "无限" to 0).forEach { (name, v) ->
            addView(Chip(ctx).apply { text = name; isCheckable = true; isChecked = v == repeatCount; setOnClickListener { repeatCount = v } })
        }
    }
    val btnRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    val btnSend = MaterialButton(ctx).apply { text = "开始走播" }
    val btnStop = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "停止"; isEnabled = false }
    btnRow.addView(btnSend); btnRow.addView(btnStop, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = M3Kit.dp(ctx, 10) })
    val tvHint = hintText(ctx, "一条文字反复滚动，速度三档可调；适合展台标语、寻物告示、课堂口令。")
    root.addView(et)
    root.addView(speedGroup, LinearLayout.LayoutParams(-2, -2).apply { topMargin = M3Kit.dp(ctx, 6) })
    root.addView(repeatGroup, LinearLayout.LayoutParams(-2, -2).apply { topMargin = M3Kit.dp(ctx, 6) })
    root.addView(btnRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 10) })
    root.addView(tvHint)
    btnSend.setOnClickListener {
        val text = et.text.toString().trim()
        if (text.isEmpty()) { featureSnack("先输入文字"); return@setOnClickListener }
        // The empty-text check comes first so the user gets a hint even while disconnected; the
        // sending flag then drops taps made during a live run.
        if (!requireConnected(ctx) || sending) return@setOnClickListener
        sending = true; btnStop.isEnabled = true; btnSend.text = "走播中…"
        // The thread keeps this number; any later Start raises sendRun, and the old loop and its
        // finally block then see a mismatch.
        val run = ++sendRun
        Thread {
            // This runs in `finally` on the UI thread, so the buttons reset and the screen clears
            // however the loop of the current run ends.
            val reset = Runnable { btnSend.text = "开始走播"; btnStop.isEnabled = false; ctx.sendLine(Protocol.clear()) }
            try {
                var round = 0
                // Besides Stop and a new run, a finishing or destroyed activity also ends the loop
                // at its next check.
                while (sending && run == sendRun && !ctx.isFinishing && !ctx.isDestroyed) {
                    ctx.runOnUiThread { ctx.sendLine(Protocol.clear()); ctx.sendLine(Protocol.scroll(text)) }
                    // For example, ten characters at 190 ms each wait 10 × 190 + 500 = 2400 ms
                    // before the next clear and scroll.
                    Thread.sleep(text.length * perCharMs + 500)  // 走完一遍再清屏发下一条
                    // With repeatCount 3 the loop breaks after the third round; with 0 the test
                    // never passes, so only Stop, a new run or closing the activity ends it.
                    round++
                    if (repeatCount > 0 && round >= repeatCount) break
                }
            } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            finally { if (run == sendRun) { sending = false; ctx.runOnUiThread(reset) } }
        }.start()
    }
    // Stop does not cut the current wait short. The thread leaves after its sleep ends, and
    // `reset` then clears the display again and restores the buttons, unless Start has begun a
    // new run meanwhile: the old thread then leaves without touching the new run's state.
    btnStop.setOnClickListener { sending = false; ctx.sendLine(Protocol.clear()) }
    showFeatureDialog(root, "走马灯")
}

// ── 大数字逐位展示（3×5 点阵） ──
fun MainActivity.openBigDigit() {
    val ctx = this
    // Holds only the characters DigitFont accepts; the preview, Show first and Play all read this
    // buffer, not the EditText.
    val text = StringBuilder("2026")
    var playing = false
    val root = M3Kit.dialogRoot(ctx)
    val et = EditText(ctx).apply { hint = "输入数字（0-9 与 - . 可用）"; inputType = InputType.TYPE_CLASS_TEXT; setText(text.toString()); textSize = 15f }
    // Rejected characters are dropped, so typing "12a3" leaves "123" here while the field still
    // shows what was typed.
    M3Kit.doAfterTextChanged(et) { s -> text.clear(); text.append(s.filter { DigitFont.has(it) }) }
    val preview = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    // Rebuilds every view on each call: one vertical column per character, and one 14 dp square
    // per glyph cell, with '1' in the primary color and anything else in surface-variant.
    fun refreshPreview() {
        preview.removeAllViews()
        text.forEach { c ->
            val rows = DigitFont.glyph(c)
            val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            for (r in rows) {
                val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
                r.forEach { cell ->
                    row.addView(View(ctx).apply {
                        background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = M3Kit.dp(ctx, 2).toFloat(); setColor(if (cell == '1') ctx.themeColor(com.google.android.material.R.attr.colorPrimary) else ctx.themeColor(com.google.android.material.R.attr.colorSurfaceVariant)) }
                    }, LinearLayout.LayoutParams(M3Kit.dp(ctx, 14), M3Kit.dp(ctx, 14)).apply { marginStart = M3Kit.dp(ctx, 2) })
                }
                col.addView(row)
            }
            preview.addView(col, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = M3Kit.dp(ctx, 8) })
        }
    }
    refreshPreview()
    M3Kit.doAfterTextChanged(et) { refreshPreview() }   // 在上面的过滤之后运行：预览跟随输入
    val btnRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    val btnPlay = MaterialButton(ctx).apply { this.text = "逐位播放" }
    val btnNow = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { this.text = "显示首位" }
    btnRow.addView(btnPlay); btnRow.addView(btnNow, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = M3Kit.dp(ctx, 10) })
    val tvHint = hintText(ctx, "3×5 大字库逐位显示，比 NUMBER 滚动更醒目；可放比分、倒计时秒数、编号。")
    root.addView(et)
    root.addView(preview, LinearLayout.LayoutParams(-2, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(btnRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 14) })
    root.addView(tvHint)
    fun showFirstDigit() {
        // Sends nothing when the buffer is empty.
        val m = text.firstOrNull() ?: return
        ctx.sendLine(Protocol.show(rowsToMatrix(DigitFont.glyph(m))))
    }
    btnNow.setOnClickListener {
        if (!requireConnected(ctx)) return@setOnClickListener
        showFirstDigit()
    }
    btnPlay.setOnClickListener {
        // Taken as a snapshot, so edits made during playback do not change the digits being
        // played.
        val chars = text.toString()
        if (chars.isEmpty()) { featureSnack("先输入数字"); return@setOnClickListener }
        // No control here sets playing to false, so a run goes on until its last character or
        // until the activity closes.
        if (!requireConnected(ctx) || playing) return@setOnClickListener
        playing = true
        Thread {
            // Runs from finally, so the screen is cleared after the last digit and also after an
            // early break or interrupt.
            val reset = Runnable { ctx.sendLine(Protocol.clear()) }
            try {
                for (c in chars) {
                    if (!playing || ctx.isFinishing || ctx.isDestroyed) break
                    val rows = DigitFont.glyph(c)
                    ctx.runOnUiThread { ctx.sendLine(Protocol.show(rowsToMatrix(rows))) }
                    // For "2026" the four digits take 4 × 750 = 3000 ms, and then the screen
                    // clears.
                    Thread.sleep(750)  // 每位停留 750ms
                }
            } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            finally { playing = false; ctx.runOnUiThread(reset) }
        }.start()
    }
    showFeatureDialog(root, "大数字")
}

// ── 亮度自适应：按环境光调节 LED 亮度，也可手动固定 ──
fun MainActivity.openBrightAuto() {
    // Returns before anything is built, so no dialog appears without a link.
    if (!requireConnected(this)) return
    val ctx = this
    var auto = true
    // Starts at -1 so the first applyLevel call always sends.
    var lastLevel = -1
    val root = M3Kit.dialogRoot(ctx)
    val tvBig = bigReadout(ctx, "---")
    val tvLevel = labelText(ctx, "亮度档位：--").apply { gravity = Gravity.CENTER }
    val seek = SeekBar(ctx).apply { max = 9; progress = 7 }
    val btnRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    val btnAuto = MaterialButton(ctx).apply { text = "自动：开" }
    val btnApply = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "手动应用" }
    btnRow.addView(btnAuto); btnRow.addView(btnApply, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = M3Kit.dp(ctx, 10) })
    val tvHint = hintText(ctx, "按环境光自动调节 LED 亮度（光线越暗越暗）；也可以关掉自动，用滑杆手动固定亮度。")
    // Sends only when the level changes, so polls that map to the same level send nothing. Setting
    // seek.progress here reports fromUser false, so the listener below does not call back in.
    fun applyLevel(level: Int) {
        if (level == lastLevel) return
        lastLevel = level; seek.progress = level; tvLevel.text = "亮度档位：$level"
        ctx.sendLine(Protocol.brightness(level))
    }
    val poller = SensorPoller(900L)
    poller.onSnapshot = { s ->
        s.l?.let { l ->
            ctx.runOnUiThread {
                tvBig.text = l.toString()
                // Maps 0..255 onto 1..9: 0 gives 1, 128 gives 1 + 4.02 → 5, and 255 gives 9;
                // values past 255 or below 0 are clamped by coerceIn.
                if (auto) applyLevel((1 + l / 255f * 8).toInt().coerceIn(1, 9))
            }
        }
    }
    // When auto is switched off, the slider usually equals lastLevel and nothing is sent; if no
    // snapshot has come in yet, the default of 7 is sent.
    btnAuto.setOnClickListener { auto = !auto; btnAuto.text = if (auto) "自动：开" else "自动：关"; if (!auto) applyLevel(seek.progress) }
    btnApply.setOnClickListener { applyLevel(seek.progress) }
    seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        // Only a drag by the user turns auto off; turning it back on takes effect at the next
        // snapshot.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) { if (fromUser) { auto = false; btnAuto.text = "自动：关"; applyLevel(progress) } }
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    })
    root.addView(tvBig); root.addView(tvLevel)
    root.addView(seek, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 14) })
    root.addView(btnRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(tvHint)
    // The poller is started and stopped only through these two callbacks that showFeatureDialog
    // receives.
    showFeatureDialog(root, "亮度自适应", { poller.start() }, { poller.stop() })
}

// ── 夜灯：低亮长亮图案，可选呼吸 ──
fun MainActivity.openNightLight() {
    val ctx = this
    // Read by the start button to toggle, and by the breathing loop as one of its exit conditions.
    var running = false
    var breathing = false
    var lightRun = 0  // 每次点亮加一；旧呼吸线程见编号变了就退出
    // Read only when lighting up, so picking a chip while the light is on changes nothing until
    // the next start.
    var pattern: List<String> = NIGHT_MOON
    val root = M3Kit.dialogRoot(ctx)
    val patternGroup = ChipGroup(ctx).apply {
        isSingleSelection = true
        // The initial check uses identity with NIGHT_MOON, so the moon chip starts selected to
        // match pattern.
        listOf("月亮" to NIGHT_MOON, "星星" to Patterns.STAR, "爱心" to Patterns.HEART).forEach { (name, rows) ->
            addView(Chip(ctx).apply { text = name; isCheckable = true; isChecked = rows === NIGHT_MOON; setOnClickListener { pattern = rows } })
        }
    }
    val btnRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    val btnStart = MaterialButton(ctx).apply { text = "点亮" }
    val btnBreath = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "呼吸：关" }
    btnRow.addView(btnStart); btnRow.addView(btnBreath, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = M3Kit.dp(ctx, 10) })
    val tvHint = hintText(ctx, "低亮度长亮柔和图案当小夜灯；开「呼吸」后亮度缓慢起伏，陪睡不刺眼。")
    root.addView(patternGroup)
    root.addView(btnRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(tvHint)
    btnStart.setOnClickListener {
        if (!running) {
            if (!requireConnected(ctx)) return@setOnClickListener
            running = true; btnStart.text = "熄灭"
            // Brightness is set to 2 before the pattern is shown, and the breathing loop also
            // starts from 2.
            ctx.sendLine(Protocol.brightness(2))
            ctx.sendLine(Protocol.show(rowsToMatrix(pattern)))
            val run = ++lightRun
            // The breathing thread is started only when lighting up with breathing already on, and
            // it ends once the light goes off, breathing is switched off or a new run has begun.
            if (breathing) Thread {
                try {
                    // Level climbs 2→6 and then falls to 1 before climbing again, so it swings
                    // over 1..6 at 400 ms a step, about 4 s per full cycle.
                    var up = true; var level = 2
                    while (running && breathing && run == lightRun && !ctx.isFinishing && !ctx.isDestroyed) {
                        ctx.runOnUiThread { ctx.sendLine(Protocol.brightness(level)) }
                        Thread.sleep(400)
                        if (up) { level++; if (level >= 6) up = false } else { level--; if (level <= 1) up = true }
                    }
                } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            }.start()
        } else { running = false; btnStart.text = "点亮"; ctx.sendLine(Protocol.clear()) }
    }
    btnBreath.setOnClickListener {
        breathing = !breathing; btnBreath.text = if (breathing) "呼吸：开" else "呼吸：关"
        // Turning breathing on while lit restarts the light: it stops, clears, and after 60 ms
        // clicks Start again so that a breathing thread gets started. Turning it off only lets the
        // loop leave at its next check.
        if (running && breathing) { running = false; ctx.sendLine(Protocol.clear()); mainHandler.postDelayed({ btnStart.performClick() }, 60) }
    }
    // Setting running to false here also ends any breathing loop at its next check.
    showFeatureDialog(root, "小夜灯") { running = false }
}

/**
 * Five rows of five characters, in the same row-string form as the Patterns entries, and turned
 * into a matrix by rowsToMatrix like them.
 */
private val NIGHT_MOON = listOf(
    "01000",
    "00110",
    "00001",
    "00110",
    "01000",
)

// ── 预览模式：实时读取开发板全部信息（独立页面） ──
fun MainActivity.openPreview() {
    // Opens a separate activity and has no dialog or connection check of its own.
    startActivity(Intent(this, PreviewActivity::class.java))
}

/**
 * 带「取消 / 发送」按钮的功能弹窗，供 dialog_input、dialog_plot 这类只有输入框的布局用。
 * 点「发送」时调用 [onSend]：返回 true 才关闭；输入被拒时弹窗留着，改好再发。
 */
internal fun MainActivity.showSendDialog(view: View, title: String, onSend: () -> Boolean): AlertDialog {
    val dialog = MaterialAlertDialogBuilder(this)
        .setTitle(title)
        .setView(view)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.send, null)
        .create()
    // Styles the buttons inside the passed view before the dialog is shown; the dialog's own
    // Cancel and Send buttons are separate.
    M3Kit.styleButtons(view)
    dialog.show()
    // The builder's own listener would dismiss on every tap, so the button is re-wired after show.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (onSend()) dialog.dismiss() }
    return dialog
}

/** 载入 dialog_input（til 里一个 etInput），设好提示与输入类型，返回布局根与输入框。 */
internal fun MainActivity.inputDialogView(hint: String, type: Int): Pair<View, EditText> {
    val view = LayoutInflater.from(this).inflate(R.layout.dialog_input, null)
    // The `!!` throws if the layout lacks either id, so dialog_input must keep til and etInput.
    view.findViewById<TextInputLayout>(R.id.til)!!.hint = hint
    val et = view.findViewById<EditText>(R.id.etInput)!!.apply { inputType = type }
    return view to et
}

// ── 滚动文字：输入一段文字，在 LED 屏上滚动显示 ──
fun MainActivity.openScroll() {
    val ctx = this
    val (view, et) = inputDialogView(getString(R.string.hint_text), InputType.TYPE_CLASS_TEXT)
    showSendDialog(view, getString(R.string.func_scroll)) {
        val text = et.text.toString().trim()
        // The empty check comes before the connection check, so the hint shows even without a
        // link; the dialog closes only after a send.
        when {
            text.isEmpty() -> { featureSnack("先输入文字"); false }
            !requireConnected(ctx) -> false
            else -> { ctx.sendLine(Protocol.scroll(text)); true }
        }
    }
}

// ── 显示数字：在 LED 屏滚动显示一个整数 ──
fun MainActivity.openNumber() {
    val ctx = this
    val (view, et) = inputDialogView("整数（可带负号）", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED)
    showSendDialog(view, "显示数字") {
        val raw = et.text.toString().trim()
        // Only whole numbers that fit an Int are sent; "12.5" or "abc" are refused.
        val n = raw.toIntOrNull()
        // Each refusal has its own message, and an unlinked board keeps the dialog open without
        // one from here.
        when {
            raw.isEmpty() -> { featureSnack("先输入数字"); false }
            n == null -> { featureSnack("只能输入整数"); false }
            !requireConnected(ctx) -> false
            else -> { ctx.sendLine(Protocol.number(n)); true }
        }
    }
}

// ── 屏幕亮度：0（最暗）到 9（最亮） ──
fun MainActivity.openBrightness() {
    val ctx = this
    val (view, et) = inputDialogView("亮度 0–9", InputType.TYPE_CLASS_NUMBER)
    showSendDialog(view, "屏幕亮度") {
        // Protocol.brightness would clamp 12 to 9; here an out-of-range level is refused instead.
        val level = et.text.toString().trim().toIntOrNull()
        when {
            // A blank field, "abc" and "12" all get the same message, and the dialog stays open.
            level == null || level !in 0..9 -> { featureSnack("亮度只能是 0–9"); false }
            !requireConnected(ctx) -> false
            else -> { ctx.sendLine(Protocol.brightness(level)); true }
        }
    }
}

// ── 单点绘制：点亮或熄灭 (x, y) 一个点，坐标 0–4 ──
fun MainActivity.openPlot() {
    val ctx = this
    val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_plot, null)
    view.findViewById<TextInputLayout>(R.id.tilX)!!.hint = "X（列 0–4）"
    view.findViewById<TextInputLayout>(R.id.tilY)!!.hint = "Y（行 0–4）"
    val etX = view.findViewById<EditText>(R.id.etX)!!
    val etY = view.findViewById<EditText>(R.id.etY)!!
    val switchOn = view.findViewById<CompoundButton>(R.id.switchOn)!!
    showSendDialog(view, getString(R.string.func_plot)) {
        val x = etX.text.toString().trim().toIntOrNull()
        val y = etY.text.toString().trim().toIntOrNull()
        // A missing coordinate is reported before the range check, so "" and "7" get different
        // messages; 5 is refused as out of range.
        when {
            x == null || y == null -> { featureSnack("先填写 X 和 Y"); false }
            x !in 0..4 || y !in 0..4 -> { featureSnack("X、Y 只能是 0–4"); false }
            !requireConnected(ctx) -> false
            else -> { ctx.sendLine(Protocol.plot(x, y, switchOn.isChecked)); true }
        }
    }
}

// ── LED 画板：点格子编辑 5×5 图案，整屏发送 ──
fun MainActivity.openLed() {
    val ctx = this
    val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_led, null)
    val grid = view.findViewById<GridLayout>(R.id.gridLed)!!
    // Indexed [y][x], as buildMatrixEditor and Protocol.show expect.
    val matrix = Array(5) { BooleanArray(5) }
    // Each tap flips one cell in the array and repaints only that cell; nothing is sent until
    // Show.
    buildMatrixEditor(grid, matrix) { x, y ->
        matrix[y][x] = !matrix[y][x]
        setMatrixCell(grid, x, y, matrix[y][x])
    }
    view.findViewById<View>(R.id.btnShow)!!.setOnClickListener {
        if (!requireConnected(ctx)) return@setOnClickListener
        ctx.sendLine(Protocol.show(matrix))
    }
    // Clearing empties the editor and, when a board is linked, its screen too.
    view.findViewById<View>(R.id.btnClear)!!.setOnClickListener {
        // The clear command is sent without calling requireConnected, unlike Show.
        for (y in 0 until 5) for (x in 0 until 5) { matrix[y][x] = false; setMatrixCell(grid, x, y, false) }
        ctx.sendLine(Protocol.clear())
    }
    showFeatureDialog(view, getString(R.string.func_led))
}

// ── 表情图标：一键发送预设图案 ──
fun MainActivity.openEmoji() {
    val ctx = this
    val binding = DialogEmojiBinding.inflate(LayoutInflater.from(ctx))
    // Each preset becomes one outlined button, and the dialog stays open, so several patterns can
    // be sent one after another.
    listOf(
        "❤ 爱心" to Patterns.HEART, "☺ 笑脸" to Patterns.SMILE, "★ 星星" to Patterns.STAR,
        "✔ 对勾" to Patterns.CHECK, "✘ 叉号" to Patterns.CROSS,
    ).forEach { (name, rows) ->
        binding.emojiContainer.addView(MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = name
            // A tap while disconnected sends nothing; requireConnected decides what the user sees.
            setOnClickListener { if (requireConnected(ctx)) ctx.sendLine(Protocol.show(rowsToMatrix(rows))) }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ctx, 6) })
    }
    showFeatureDialog(binding.root, getString(R.string.func_emoji))
}

// ── 清空屏幕：一次性熄灭 LED 矩阵 ──
fun MainActivity.openClear() {
    // Runs at once with no dialog, and the snack is shown only after the clear has been sent.
    if (!requireConnected(this)) return
    sendLine(Protocol.clear())
    featureSnack("已清空屏幕")
}
