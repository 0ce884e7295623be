/*
 * Builds five dialog tools on the main activity: a 5×5 LED animation editor with a frame strip,
 * playback and named saves; a one-octave piano that sends tones and can record and replay taps; a
 * Morse player; a multi-line scrolling message broadcaster; and a repeating find-me bell. Each
 * tool keeps its state in local variables that its view listeners capture. It builds the layout
 * and wires the handlers before the dialog is shown. Timed sequences run on a plain background
 * thread that sleeps between steps and posts each device command through runOnUiThread to
 * sendLine. A boolean flag shared between the buttons and that thread is the stop signal, and the
 * thread's finally block (or its final UI post) resets the flag and the button labels. A run counter
 * beside the flag lets only the latest thread go on and reset them, so a thread still asleep when
 * Stop and Start are tapped ends quietly.
 */
package com.cyberia.mbos.ui

import com.google.android.material.button.MaterialButton
import com.cyberia.mbos.MainActivity
import com.cyberia.mbos.ui.M3Kit.dp
import com.cyberia.mbos.util.themeColor

/* LED 动画：逐帧编辑 → 帧条 → 播放（线程 + runOnUiThread），可命名保存/载入。 */
fun MainActivity.openAnimationStudio() {
    val ctx = this
    // Working frame sequence. The strip, the player and the save button all read this one list,
    // and loading a saved animation replaces its contents in place. It is copy-on-write, so each
    // pass of the player iterates a snapshot while the UI thread edits the list.
    val frames = java.util.concurrent.CopyOnWriteArrayList<AnimationStore.Frame>()
    // Index of the highlighted thumbnail. Every handler that shrinks the list keeps it within
    // 0..size-1, or at 0 when the list is empty.
    var current = 0
    // Stops a second player thread from starting, and is the stop signal that the running thread
    // polls between frames.
    var playing = false
    var playRun = 0

    val root = M3Kit.dialogRoot(ctx)
    val tvTip = labelText(ctx, "帧序列（点击缩略图编辑，长按删除）", true)
    val strip = android.widget.HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false }
    val stripBox = android.widget.LinearLayout(ctx).apply { orientation = android.widget.LinearLayout.HORIZONTAL }
    strip.addView(stripBox)

    val editorCard = featureCard(ctx).apply {
        addView(android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
        })
    }
    // The apply block returns the card, not the inner layout, so the layout is fetched back as
    // child 0 and the editor widgets are added to it further down.
    val editorBox = editorCard.getChildAt(0) as android.widget.LinearLayout

    // The starting value 200 matches the fallback used when the field cannot be parsed at add
    // time.
    val etDur = android.widget.EditText(ctx).apply {
        inputType = android.text.InputType.TYPE_CLASS_NUMBER
        setText("200"); hint = "每帧停留（毫秒）"; textSize = 14f
    }

    val etName = android.widget.EditText(ctx).apply {
        inputType = android.text.InputType.TYPE_CLASS_TEXT; hint = "动画名字"; textSize = 14f
        layoutParams = android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
    }
    val btnSave = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "保存" }
    val nameBar = android.widget.LinearLayout(ctx).apply {
        orientation = android.widget.LinearLayout.HORIZONTAL
        addView(etName)
        addView(btnSave, android.widget.LinearLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { marginStart = dp(ctx, 8) })
    }

    val btnAdd = MaterialButton(ctx).apply { text = "＋ 添加当前帧" }
    val btnPlay = MaterialButton(ctx).apply { text = "播放" }
    val btnClear = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "清空帧" }
    val ctlBar = android.widget.LinearLayout(ctx).apply {
        orientation = android.widget.LinearLayout.HORIZONTAL
        addView(btnAdd)
        addView(btnPlay, android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(ctx, 8) })
        addView(btnClear, android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(ctx, 8) })
    }

    val tvSaveTitle = labelText(ctx, "已保存的动画（点击载入，长按删除）", true).topMargin(ctx, 14)
    val savedBox = android.widget.LinearLayout(ctx).apply { orientation = android.widget.LinearLayout.VERTICAL }

    root.addView(tvTip)
    root.addView(strip)
    root.addView(editorCard, android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
    root.addView(ctlBar, android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
    root.addView(nameBar.apply {
        layoutParams = android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) }
    })
    root.addView(tvSaveTitle)
    root.addView(savedBox)
    root.addView(hintText(ctx, "逐帧绘制 5×5 图案，设定每帧停留时长后播放；可保存多组动画随时调用。做闪烁标志、流水灯、简单表情动画都靠它。"))

    // 编辑器画布：5×5 点阵编辑，点击切换单元格
    val editMatrix = Array(5) { BooleanArray(5) }
    // The slot is a fixed container whose content is replaced on every mountEditor call, so its
    // position in the card never changes.
    val editorSlot = android.widget.FrameLayout(ctx)
    val editorHeader = labelText(ctx, "当前帧", true)
    // Rebuilds the grid from editMatrix so that a matrix loaded from a thumbnail shows at once.
    // The toggle callback flips the model cell and then redraws only that cell. Indexing is
    // row-first, editMatrix[y][x].
    fun mountEditor() {
        editorSlot.removeAllViews()
        val grid = android.widget.GridLayout(ctx)
        buildMatrixEditor(grid, editMatrix) { x, y ->
            editMatrix[y][x] = !editMatrix[y][x]
            setMatrixCell(grid, x, y, editMatrix[y][x])
        }
        editorSlot.addView(grid, android.widget.FrameLayout.LayoutParams(-2, -2, android.view.Gravity.CENTER_HORIZONTAL))
    }
    mountEditor()
    editorBox.addView(editorHeader)
    editorBox.addView(editorSlot, android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
    editorBox.addView(etDur, android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })

    // Rebuilds every thumbnail from scratch. Each click and long-click closure captures its own
    // index i, so the strip must be rebuilt after any add, remove or load, or those indices would
    // point at the wrong frames.
    fun refreshStrip() {
        stripBox.removeAllViews()
        frames.forEachIndexed { i, f ->
            val thumb = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                setPadding(dp(ctx, 8), dp(ctx, 8), dp(ctx, 8), dp(ctx, 8))
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    cornerRadius = dp(ctx, 10).toFloat()
                    // Only the thumbnail at index current gets the secondary-container colour,
                    // which is why changing current is always followed by refreshStrip.
                    setColor(if (i == current) themeColor(ctx, com.google.android.material.R.attr.colorSecondaryContainer)
                             else themeColor(ctx, com.google.android.material.R.attr.colorSurfaceVariant))
                }
                setOnClickListener {
                    current = i
                    // 载入此帧到编辑器
                    for (y in 0 until 5) for (x in 0 until 5) editMatrix[y][x] = f.rows.getOrNull(y)?.getOrNull(x) == '1'
                    // Loading a frame only copies it into the editor. Later edits change the
                    // stored frame only if the user adds it again as a new frame.
                    etDur.setText(f.durMs.toString())
                    mountEditor(); refreshStrip()
                }
                // Example: three frames with current = 2, and the last one is deleted; the size
                // becomes 2, so current becomes 1. Deleting the only frame leaves current at 0
                // through coerceAtLeast.
                setOnLongClickListener { frames.removeAt(i); if (current >= frames.size) current = (frames.size - 1).coerceAtLeast(0); refreshStrip(); true }
            }
            thumb.addView(miniGrid(ctx, f.rows))
            thumb.addView(android.widget.TextView(ctx).apply {
                text = "${f.durMs}ms"; textSize = 10f
                setTextColor(themeColor(ctx, com.google.android.material.R.attr.colorOnSurfaceVariant))
            })
            stripBox.addView(thumb, android.widget.LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(ctx, 8) })
        }
        if (frames.isEmpty()) {
            stripBox.addView(labelText(ctx, "还没有帧，先画一帧点「添加」").apply {
                setPadding(dp(ctx, 6), dp(ctx, 10), dp(ctx, 6), dp(ctx, 10))
            })
        }
    }

    // Reads the store again on every call, so the list always matches what save and delete have
    // just written.
    fun refreshSaved() {
        savedBox.removeAllViews()
        val list = AnimationStore.loadAll(ctx)
        if (list.isEmpty()) {
            savedBox.addView(labelText(ctx, "（保存过的动画会出现在这里）").apply { textSize = 12f })
            return
        }
        list.forEach { a ->
            val b = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = "${a.name}（${a.frames.size} 帧）"
                setOnClickListener {
                    // The loaded frames replace the working list. The editor matrix and the
                    // duration field are left unchanged.
                    frames.clear(); frames.addAll(a.frames); current = 0; refreshStrip()
                    featureSnack(ctx, "已载入「${a.name}」")
                }
                setOnLongClickListener {
                    // Deletes by name, then redraws from the store.
                    AnimationStore.delete(ctx, a.name); refreshSaved()
                    featureSnack(ctx, "已删除「${a.name}」"); true
                }
            }
            savedBox.addView(b, android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 6) })
        }
    }

    btnAdd.setOnClickListener {
        // The duration is clamped to 50..60000 ms. For example, "10" becomes 50, and empty or
        // non-numeric text falls back to 200.
        val dur = etDur.text.toString().toIntOrNull()?.coerceIn(50, 60000) ?: 200
        // Each row becomes a five-character string. For example, a row with only x = 2 lit gives
        // "00100".
        val rows = (0 until 5).map { y -> (0 until 5).joinToString("") { x -> if (editMatrix[y][x]) "1" else "0" } }
        // The new frame becomes current, so it is the one highlighted after the refresh.
        frames.add(AnimationStore.Frame(rows, dur)); current = frames.size - 1; refreshStrip()
    }
    btnClear.setOnClickListener { frames.clear(); current = 0; refreshStrip() }

    btnPlay.setOnClickListener {
        // The empty check comes first, so the user gets a message even when nothing could play.
        if (frames.isEmpty()) { featureSnack(ctx, "先添加至少一帧"); return@setOnClickListener }
        if (playing) return@setOnClickListener
        playing = true; btnPlay.text = "停止"
        val run = ++playRun
        Thread {
            // Thread 内用 try/finally：即使被异常扰动也能可靠复位播放状态与按钮文字。
            try {
                // Repeats the whole sequence until stopped. Once the flag drops, the inner
                // continue skips the remaining frames without sending or sleeping, and the check
                // after the loop breaks out.
                do {
                    for (f in frames) {
                        if (!playing || run != playRun || ctx.isFinishing || ctx.isDestroyed) continue
                        // The frame is posted to the UI thread, then the worker sleeps, so each
                        // frame is held for its own durMs before the next one is sent.
                        ctx.runOnUiThread { ctx.sendLine(Protocol.show(f.toMatrix())) }
                        Thread.sleep(f.durMs.toLong())
                    }
                    if (!playing || run != playRun || ctx.isFinishing) break
                } while (!ctx.isDestroyed)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()   // 重置中断后安静返回，不再空转
            } finally {
                // Runs on every exit path, including interruption, so a later press of Play can
                // start a new thread. A newer run keeps its flag and label.
                if (run == playRun) {
                    playing = false
                    ctx.runOnUiThread { btnPlay.text = "播放" }
                }
            }
        }.start()
    }
    // A long press, or closing the dialog, stops playback. The thread notices it at the next frame
    // boundary, so the stop can lag by up to one frame's duration.
    btnPlay.setOnLongClickListener { playing = false; true }

    btnSave.setOnClickListener {
        val name = etName.text.toString().trim()
        if (name.isEmpty()) { featureSnack(ctx, "先给动画起个名字"); return@setOnClickListener }
        if (frames.isEmpty()) { featureSnack(ctx, "还没有帧可保存"); return@setOnClickListener }
        // Saves a copy, so later edits to the working list do not change what was handed to the
        // store.
        AnimationStore.save(ctx, name, frames.toList())
        etName.text.clear()
        refreshSaved()
        featureSnack(ctx, "已保存「$name」")
    }

    // Both lists are filled before the dialog appears, so the strip shows its empty-state prompt
    // at once.
    refreshStrip(); refreshSaved()
    ctx.showFeatureDialog(root, "LED 动画工作室") { playing = false }
}

/**
 * Draws a read-only thumbnail of a frame: 25 round dots, each 6dp square with 1px margins. A '1'
 * gets the fixed lit colour; anything else, including a missing row, gets the theme
 * surface-variant colour.
 */
private fun miniGrid(ctx: MainActivity, rows: List<String>): android.widget.GridLayout {
    val g = android.widget.GridLayout(ctx).apply { columnCount = 5; rowCount = 5 }
    val s = dp(ctx, 6)
    for (y in 0 until 5) for (x in 0 until 5) {
        val dot = android.view.View(ctx).apply {
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(if (rows.getOrNull(y)?.getOrNull(x) == '1') LED_ON_COLOR
                         else themeColor(ctx, com.google.android.material.R.attr.colorSurfaceVariant))
            }
        }
        g.addView(dot, android.widget.GridLayout.LayoutParams().apply {
            width = s; height = s; setMargins(1, 1, 1, 1)
        })
    }
    return g
}

/* 电子琴：一个八度 7 白键 + 5 黑键 = 12 键，可切换第 2–6 组。
 * 按键 → 对应 Hz 发 TONE；录音记下按键与时刻，回放逐音复刻。 */
fun MainActivity.openPiano() {
    // Returns before any view is built when no device is connected, so no dialog appears.
    if (!requireConnected(this)) return
    val ctx = this
    var octaveBase = 4 // 第几组八度（中央 C = C4）
    val recorded = mutableListOf<Pair<Long, Int>>() // (相对时刻ms, MIDI 编号)
    // Wall-clock start of the current take. The recorded times are offsets from it.
    var recT0 = 0L
    var recording = false
    // While true, starting a new recording and starting a second playback are both refused.
    var playingBack = false

    val root = android.widget.LinearLayout(ctx).apply {
        orientation = android.widget.LinearLayout.VERTICAL
        setPadding(dp(ctx, 20), dp(ctx, 14), dp(ctx, 20), dp(ctx, 8))
    }

    val tvInfo = labelText(ctx, "中央 C 起 · 第 4 组 · 点按键发声，长按录音回放").apply {
        gravity = android.view.Gravity.CENTER
    }

    // 12 键：7 白 5 黑。用一排白键 LinearLayout + 叠加黑键。简化：白键等宽铺满，黑键 MaterialButton 覆盖其上。
    val kb = android.widget.FrameLayout(ctx).apply {
        // The keyboard is a fixed 170dp tall. The white row fills it, and the black keys are laid
        // over its top.
        layoutParams = android.widget.LinearLayout.LayoutParams(-1, dp(ctx, 170)).apply { topMargin = dp(ctx, 10) }
    }
    // 白键基底（等宽）
    val whiteRow = android.widget.LinearLayout(ctx).apply {
        orientation = android.widget.LinearLayout.HORIZONTAL
        layoutParams = android.widget.FrameLayout.LayoutParams(-1, -1)
    }
    val whiteNames = listOf("C","D","E","F","G","A","B")
    // Semitones above C for each white key in whiteNames, in the same order.
    val whiteOffsets = listOf(0,2,4,5,7,9,11)
    // 每个黑键左侧白键的下标
    val blackAfterWhite = listOf(0,1,3,4,5) // C# 在 C 之后...
    val whiteBtns = mutableListOf<MaterialButton>()
    for (i in whiteNames.indices) {
        val btn = MaterialButton(ctx).apply {
            text = whiteNames[i]; setTextColor(0xFF161A23.toInt())
            setBackgroundColor(0xFFFFFFFF.toInt())
            strokeColor = android.content.res.ColorStateList.valueOf(
                themeColor(ctx, com.google.android.material.R.attr.colorOutlineVariant))
            strokeWidth = dp(ctx, 1); isAllCaps = false
        }
        whiteBtns.add(btn)
        whiteRow.addView(btn, android.widget.LinearLayout.LayoutParams(0, -1, 1f))
    }
    kb.addView(whiteRow)
    // 黑键覆盖层
    val blackBtns = mutableListOf<MaterialButton>()
    // A black key is one semitone above the white key to its left. For example, index 3 is F (5),
    // so this key plays 6.
    for (i in blackAfterWhite) {
        val semis = whiteOffsets[i] + 1
        val btn = MaterialButton(ctx).apply {
            text = ""
            setBackgroundColor(0xFF161A23.toInt())
            strokeWidth = 0; isAllCaps = false
            // The lambda reads octaveBase, recording and recT0 when the key is tapped, so octave
            // changes and recording state apply to later taps.
            setOnClickListener { playNote(octaveBase, semis, ctx, recording, recT0, recorded) }
        }
        blackBtns.add(btn)
        // Each black key starts 0 wide with no offset. Its real width and position are set in the
        // post block once the white keys have been measured.
        kb.addView(btn, android.widget.FrameLayout.LayoutParams(0, dp(ctx, 105)).apply {
            gravity = android.view.Gravity.TOP
        })
    }
    // 黑键摆位（等 layout 后定位）
    kb.post {
        // Widths are only known after layout, which is why this runs in post. If the width is
        // still 0, the black keys are left at 0 width.
        val w = whiteBtns[0].width
        if (w <= 0) return@post
        val bw = (w * 0.62f).toInt()
        blackBtns.forEachIndexed { bi, btn ->
            val wi = blackAfterWhite[bi]
            btn.layoutParams = (btn.layoutParams as android.widget.FrameLayout.LayoutParams).apply {
                width = bw
            }
            // 黑键中心放在相邻白键之间
            val anchor = whiteBtns[wi]
            // Centres each black key on the right edge of its white key. For example, with w = 100
            // and bw = 62, key 0 gets x = 0 + 100 − 31 = 69, spanning 69..131 around the boundary
            // at 100.
            btn.translationX = anchor.x + anchor.width - bw / 2f
        }
    }
    // 白键点击
    whiteBtns.forEachIndexed { i, b ->
        b.setOnClickListener { playNote(octaveBase, whiteOffsets[i], ctx, recording, recT0, recorded) }
    }

    // 组切换
    val octRow = android.widget.LinearLayout(ctx).apply { orientation = android.widget.LinearLayout.HORIZONTAL }
    val btnOctDown = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
        text = "低八度"
        // The octave is held within 2..6. Taps beyond a limit leave it unchanged but still rewrite
        // the label.
        setOnClickListener { if (octaveBase > 2) octaveBase--; tvInfo.text = "中央 C 起 · 第 $octaveBase 组 · 点按键发声，长按录音回放" }
    }
    val btnOctUp = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
        text = "高八度"
        setOnClickListener { if (octaveBase < 6) octaveBase++; tvInfo.text = "中央 C 起 · 第 $octaveBase 组 · 点按键发声，长按录音回放" }
    }
    octRow.addView(btnOctDown)
    octRow.addView(btnOctUp, android.widget.LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(ctx, 10) })

    // 录音控制
    val recRow = android.widget.LinearLayout(ctx).apply { orientation = android.widget.LinearLayout.HORIZONTAL }
    val btnRec = MaterialButton(ctx).apply { text = "开始录音" }
    val btnPlayRec = MaterialButton(ctx).apply {
        text = "回放"; isEnabled = false
    }
    recRow.addView(btnRec)
    recRow.addView(btnPlayRec, android.widget.LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(ctx, 10) })

    root.addView(tvInfo)
    root.addView(kb)
    root.addView(octRow, android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) })
    root.addView(recRow, android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
    root.addView(hintText(ctx, "频率按十二平均律换算（A4=440Hz），音域第 2–6 组；录音记录按键与时值，回放时原样复现。micro:bit 喇叭是单声道蜂鸣器，听个响、练手感足够。"))

    btnRec.setOnClickListener {
        if (recording) {
            recording = false; btnRec.text = "开始录音"
            // Playback is enabled only when the take captured at least one note.
            btnPlayRec.isEnabled = recorded.isNotEmpty()
            featureSnack(ctx, "录音结束，共 ${recorded.size} 个音")
        } else {
            if (playingBack) return@setOnClickListener
            // Starting a take throws away the previous one. The guard above stops this while a
            // playback thread is reading the notes.
            recorded.clear(); recT0 = System.currentTimeMillis(); recording = true; btnRec.text = "停止录音"
            featureSnack(ctx, "开始录音，弹奏吧")
        }
    }
    btnPlayRec.setOnClickListener {
        if (recorded.isEmpty() || playingBack) return@setOnClickListener
        playingBack = true
        // Plays from a copy, so a new take started after playback ends cannot change the list
        // being played.
        val snapshot = recorded.toList()
        val t0 = System.currentTimeMillis()
        Thread {
            try {
                for ((at, n) in snapshot) {
                    // The wait is measured from the playback start, not from the previous note, so
                    // delays in sending do not add up. For example, notes at 0 and 500 ms make the
                    // second one wait 500 minus the time already passed.
                    val wait = at - (System.currentTimeMillis() - t0)
                    if (wait > 0) Thread.sleep(wait)
                    if (!ctx.isFinishing && !ctx.isDestroyed) ctx.runOnUiThread {
                        // Playback uses 320 ms tones, shorter than the 380 ms used for live taps.
                        ctx.sendLine(Protocol.tone(freqOf(n).toInt(), 320))
                    }
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()   // 安静中断，绝不空转
            } finally { playingBack = false }
        }.start()
    }

    ctx.showFeatureDialog(root, "电子琴")
}

/**
 * Converts octave and semitone to a MIDI number, sends a 380 ms tone at its frequency, and appends
 * (ms since recT0, MIDI number) only while recording.
 */
private fun playNote(base: Int, offset: Int, ctx: MainActivity, recording: Boolean, recT0: Long, recorded: MutableList<Pair<Long, Int>>) {
    val note = midiOf(base, offset)
    val hz = freqOf(note).toInt()
    ctx.sendLine(Protocol.tone(hz, 380))
    // Example: a tap 1200 ms after recording starts on middle C stores (1200, 60).
    if (recording) recorded.add((System.currentTimeMillis() - recT0) to note)
}
// MIDI 编号：A4=69 = 440Hz。中央 C = MIDI 60 = C4。第 base 组的 C = midi (base+1)*12。
private fun midiOf(base: Int, semisFromC: Int): Int = (base + 1) * 12 + semisFromC
/**
 * Equal temperament around MIDI 69 = 440 Hz. For example, MIDI 60 is 440 × 2^(−9/12) ≈ 261.6,
 * which the callers truncate to 261; every 12 steps doubles the frequency.
 */
private fun freqOf(midi: Int): Double = 440.0 * Math.pow(2.0, (midi - 69) / 12.0)

/**
 * The dot picture lights only the centre cell.
 */
private val MORSE_DOT = listOf("00000","00000","00100","00000","00000")
/**
 * The dash picture lights the left three cells of the middle row.
 */
private val MORSE_DASH = listOf("00000","00000","11100","00000","00000")

/* 摩斯电码：文本→点划时序。逐拍发 5×5 矩阵（点/划）+ TONE（点短/划长，音调固定），
 * 速度 WPM 单位（默认 15）。 */
fun MainActivity.openMorse() {
    val ctx = this
    // Shared with the worker thread. The Stop button clears it, and the thread checks it before
    // each beat.
    var playing = false
    var playRun = 0

    val root = M3Kit.dialogRoot(ctx)
    val et = android.widget.EditText(ctx).apply { hint = "输入文字，如 SOS"; inputType = android.text.InputType.TYPE_CLASS_TEXT; setText("SOS"); textSize = 15f }
    val tvPreview = android.widget.TextView(ctx).apply {
        textSize = 13f; typeface = android.graphics.Typeface.MONOSPACE; setTextIsSelectable(true)
        setPadding(0, dp(ctx, 10), 0, 0)
    }

    val speedGroup = com.google.android.material.chip.ChipGroup(ctx).apply { isSingleSelection = true }
    // Read only when Play is pressed, so picking a new speed during playback does not change the
    // running sequence.
    var wpm = 15
    listOf(10, 15, 20, 25).forEach { v ->
        speedGroup.addView(com.google.android.material.chip.Chip(ctx).apply {
            text = "$v WPM"; isCheckable = true; isChecked = (v == wpm)
            // The preview text does not depend on wpm; this call just redraws it.
            setOnClickListener { wpm = v; refreshMorsePreview(et, tvPreview) }
        })
    }

    val btnRow = android.widget.LinearLayout(ctx).apply { orientation = android.widget.LinearLayout.HORIZONTAL }
    val btnPlay = MaterialButton(ctx).apply { text = "声光播放" }
    val btnStop = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "停止"; isEnabled = false }
    btnRow.addView(btnPlay); btnRow.addView(btnStop, android.widget.LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(ctx, 10) })

    root.addView(et)
    root.addView(tvPreview)
    root.addView(speedGroup, android.widget.LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 6) })
    root.addView(btnRow, android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
    root.addView(hintText(ctx, "按国际摩斯电码把文本编成滴（·）答（—），用板载喇叭发声、LED 点 / 横线同步显示。速度单位 WPM 越大越快。"))

    // The preview follows every edit, and the next line fills it for the starting text.
    M3Kit.doAfterTextChanged(et) { refreshMorsePreview(et, tvPreview) }
    refreshMorsePreview(et, tvPreview)

    btnPlay.setOnClickListener {
        val txt = et.text.toString().trim()
        if (txt.isEmpty()) { featureSnack(ctx, "先输入要播放的文字"); return@setOnClickListener }
        if (playing) return@setOnClickListener
        playing = true; btnStop.isEnabled = true
        val run = ++playRun
        // The whole beat list is built once from the trimmed text and the speed. Each beat has a
        // kind and a length in milliseconds.
        val beats: List<Morse.Beat> = Morse.beats(txt, wpm)
        Thread {
            try {
                for (b in beats) {
                    // After a stop, the remaining beats are skipped without sleeping, so the
                    // thread ends quickly.
                    if (!playing || run != playRun || ctx.isFinishing || ctx.isDestroyed) continue
                    when (b.kind) {
                        Morse.Kind.DOT -> {
                            // The tone lasts as long as the beat, and the sleep after it has the
                            // same length, so the next beat starts when this one ends.
                            ctx.runOnUiThread { ctx.sendLine(Protocol.show(rowsToMatrix(MORSE_DOT))); ctx.sendLine(Protocol.tone(880, b.ms.toInt())) }
                            Thread.sleep(b.ms)
                        }
                        Morse.Kind.DASH -> {
                            ctx.runOnUiThread { ctx.sendLine(Protocol.show(rowsToMatrix(MORSE_DASH))); ctx.sendLine(Protocol.tone(880, b.ms.toInt())) }
                            Thread.sleep(b.ms)
                        }
                        else -> Thread.sleep(b.ms)
                    }
                }
                // Clears at a normal end. The finally block clears again, so an interrupted run
                // also leaves the display blank. Both clears are skipped once a newer run plays.
                if (run == playRun) ctx.runOnUiThread { ctx.sendLine(Protocol.clear()) }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()   // 安静中断，绝不空转
            } finally {
                if (run == playRun) {
                    playing = false
                    ctx.runOnUiThread { btnStop.isEnabled = false; ctx.sendLine(Protocol.clear()) }
                }
            }
        }.start()
    }
    // Clears right away instead of waiting for the thread to notice the flag.
    btnStop.setOnClickListener { playing = false; ctx.sendLine(Protocol.clear()) }

    ctx.showFeatureDialog(root, "摩斯电码")
}

/**
 * Blank or whitespace-only text shows a placeholder instead of an encoding.
 */
private fun refreshMorsePreview(et: android.widget.EditText, tv: android.widget.TextView) {
    val t = et.text.toString()
    tv.text = if (t.isBlank()) "（输入文字后显示编码）" else Morse.encode(t)
}

/* 弹幕留言：每条内容独占一次横滚，多行依次滚动。 */
fun MainActivity.openBarrage() {
    val ctx = this
    // Shared with the broadcast thread. The Stop button clears it, and the thread checks it before
    // each message.
    var sending = false
    var sendRun = 0

    val root = M3Kit.dialogRoot(ctx)
    val et = android.widget.EditText(ctx).apply {
        hint = "每行一条消息，依次滚动"; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 4; gravity = android.view.Gravity.TOP
        setText("大家好\n欢迎使用晨星 MB\n今天也要开心呀"); textSize = 15f
    }

    // 预设素材
    val presetRow = android.widget.LinearLayout(ctx).apply { orientation = android.widget.LinearLayout.HORIZONTAL }
    listOf("＋ 打招呼", "＋ 倒计时", "＋  today").forEachIndexed { i, lbl ->
        presetRow.addView(MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = lbl; textSize = 11f
            setOnClickListener {
                // The button index picks the snippet, which is appended on its own new line so
                // that it becomes a separate message.
                val add = when (i) {
                    0 -> "你好呀！"; 1 -> "3 2 1"
                    else -> java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
                }
                et.append("\n" + add)
            }
        }, android.widget.LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) marginStart = dp(ctx, 6) })
    }

    val btnRow = android.widget.LinearLayout(ctx).apply { orientation = android.widget.LinearLayout.HORIZONTAL }
    val btnSend = MaterialButton(ctx).apply { text = "开始播报" }
    val btnStop = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "停止"; isEnabled = false }
    btnRow.addView(btnSend); btnRow.addView(btnStop, android.widget.LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(ctx, 10) })

    root.addView(et)
    root.addView(presetRow, android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 8) })
    root.addView(btnRow, android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 10) })
    root.addView(hintText(ctx, "适合班会 / 展台连续播报：每条消息独占一次滚动，条与条之间以提示音分隔。长消息会自动滚动较长时间，请耐心等待。"))

    btnSend.setOnClickListener {
        // Splits on newlines, trims each line and drops empty ones. For example, "a\n\n b " gives
        // ["a", "b"].
        val lines = et.text.toString().split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) { featureSnack(ctx, "先写点什么"); return@setOnClickListener }
        if (sending) return@setOnClickListener
        sending = true; btnStop.isEnabled = true; btnSend.text = "播报中…"
        val run = ++sendRun
        Thread {
            try {
                for (line in lines) {
                    if (!sending || run != sendRun || ctx.isFinishing || ctx.isDestroyed) continue
                    // Each message clears the display, starts the scroll and plays a short 880 Hz
                    // tone to mark where it begins.
                    ctx.runOnUiThread { ctx.sendLine(Protocol.clear()); ctx.sendLine(Protocol.scroll(line)); ctx.sendLine(Protocol.tone(880, 90)) }
                    // The wait grows with the message length. For example, a three-character line
                    // waits 3 × 190 + 600 = 1170 ms before the next one.
                    Thread.sleep(line.length * 190L + 600L)
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()   // 安静中断，绝不空转
            } finally {
                // A newer broadcast keeps its flag and buttons.
                if (run == sendRun) {
                    sending = false
                    ctx.runOnUiThread { btnSend.text = "开始播报"; btnStop.isEnabled = false }
                }
            }
        }.start()
    }
    // Clears the display at once. The thread skips the remaining lines the next time it checks the
    // flag.
    btnStop.setOnClickListener { sending = false; ctx.sendLine(Protocol.clear()) }

    ctx.showFeatureDialog(root, "弹幕留言")
}

/* 寻物铃：开发板间歇响铃 + 闪光。点「开始寻物」→ 循环蜂鸣闪图，点「停止」→ 清屏复位。 */
fun MainActivity.openFindBell() {
    val ctx = this
    // Toggled by the single button. The worker loop runs only while it is true.
    var ringing = false
    var ringRun = 0

    val root = android.widget.LinearLayout(ctx).apply {
        orientation = android.widget.LinearLayout.VERTICAL
        setPadding(dp(ctx, 24), dp(ctx, 16), dp(ctx, 24), dp(ctx, 8))
        gravity = android.view.Gravity.CENTER_HORIZONTAL
    }

    val tvState = bigReadout(ctx, "待机")
    val tvSub = labelText(ctx, "开发板会间歇响铃 + 闪光").apply { gravity = android.view.Gravity.CENTER }

    val btn = MaterialButton(ctx).apply { text = "开始寻物" }
    val tvHint = hintText(ctx, "把 micro:bit 落在沙发缝 / 书包角落时，点「开始寻物」让它响一声闪一下，顺着声音找过去即可；找到后点「停止」。注意控制音量，别吓到室友。")

    root.addView(tvState)
    root.addView(tvSub)
    root.addView(btn, android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 14) })
    root.addView(tvHint)

    btn.setOnClickListener {
        if (!ringing) {
            // The connection is checked only when starting. Stopping needs no device.
            if (!requireConnected(ctx)) return@setOnClickListener
            ringing = true; btn.text = "停止"; tvState.text = "寻物中"
            tvState.setTextColor(themeColor(ctx, com.google.android.material.R.attr.colorError))
            val run = ++ringRun
            Thread {
                try {
                    // Flips on every pass, so the tone alternates between 2000 and 1500 Hz.
                    var tick = false
                    while (ringing && run == ringRun && !ctx.isFinishing && !ctx.isDestroyed) {
                        tick = !tick
                        ctx.runOnUiThread {
                            ctx.sendLine(Protocol.tone(if (tick) 2000 else 1500, 130))
                            // On the off pass, an all-unlit matrix is sent, so the bell picture
                            // flashes on and off.
                            val pic = if (tick) rowsToMatrix(BELL_RING) else Array(5) { BooleanArray(5) }
                            ctx.sendLine(Protocol.show(pic))
                        }
                        // Sets the 620 ms period of each on or off pass.
                        Thread.sleep(620)
                    }
                    // Resets the device and the UI in a single post once the loop exits, whether
                    // from Stop or because the activity is finishing; skipped once a newer run rings.
                    ctx.runOnUiThread {
                        if (run != ringRun) return@runOnUiThread
                        ctx.sendLine(Protocol.clear())
                        ringing = false; btn.text = "开始寻物"; tvState.text = "待机"
                        tvState.setTextColor(themeColor(ctx, com.google.android.material.R.attr.colorPrimary))
                    }
                } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            }.start()
        } else {
            ringing = false   // Thread 循环检测到 ringing=false → 复位 UI
        }
    }
    ctx.showFeatureDialog(root, "寻物铃") { ringing = false }   // closing the dialog stops the ringing
}

// 寻物铃：简单「铃」图案
private val BELL_RING = listOf("01110","10101","10101","10101","01110")
