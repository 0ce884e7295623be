/*
 * Each function here builds one feature dialog on MainActivity. It lays out its views in a root
 * from M3Kit.dialogRoot and hands that root to showFeatureDialog, optionally with one callback
 * that starts a poller or ticker and another that stops it, removes a listener or saves state.
 * Sensor features (shake trigger, gesture lock, idle bot) receive snapshots through a
 * SensorPoller's onSnapshot. Connection features (link monitor, log stream) register a
 * ConnectionHub listener and remove it when the dialog closes. Sends go through sendLine with
 * Protocol strings, hopping to the UI thread when they start on a worker thread. Several features
 * call requireConnected on open, while the sequencer and the macro list check it only when
 * sending.
 */
package com.cyberia.mbos.ui

import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.cyberia.mbos.DeveloperActivity
import com.cyberia.mbos.MainActivity
import com.cyberia.mbos.PointerModeActivity
import com.cyberia.mbos.R
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.themeColor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/** 手势锁可学习的手势。 */
private val GESTURE_OPTIONS = listOf("shake", "tap", "logoup", "facedown", "freefall")

/** 摇晃触发器：手势为 shake 时按所选动作执行一次。 */
fun MainActivity.openShakeButton() {
    if (!requireConnected()) return
    val ui = this
    // The gate throttles firing. allow gets the cooldown in milliseconds, so the default 2 s chip
    // passes 2000, and a shake reported while the gate refuses does nothing.
    val gate = M3Kit.ShakeGate()
    // action is the chip index below: 0 sends the typed command, 1 plays a melody, 2 clears, 3
    // shows the heart. The initial 0 and cooldownSec 2 match the chips that start checked.
    var action = 0
    var cmd = "SCROLL:收到"
    var cooldownSec = 2
    var fires = 0
    val root = M3Kit.dialogRoot(ui)
    val rgAct = ChipGroup(ui).apply { isSingleSelection = true }
    listOf("发指令", "播放旋律", "清屏", "亮爱心").forEachIndexed { i, s ->
        rgAct.addView(Chip(ui).apply {
            text = s; isCheckable = true; isChecked = i == action
            // The chip listeners only write these captured locals, and the snapshot callback reads
            // them on every snapshot, so a change applies without reopening the dialog.
            setOnClickListener { action = i }
        })
    }
    val etCmd = EditText(ui).apply {
        hint = "指令内容，如 SCROLL:收到"; inputType = InputType.TYPE_CLASS_TEXT
        setText(cmd); textSize = 14f
    }
    val rgCool = ChipGroup(ui).apply { isSingleSelection = true }
    listOf(1, 2, 5).forEach { s ->
        rgCool.addView(Chip(ui).apply {
            text = "防误触 ${s}s"; isCheckable = true; isChecked = s == cooldownSec
            setOnClickListener { cooldownSec = s }
        })
    }
    val tvBig = bigReadout(ui, "0")
    val tvSub = labelText(ui, "触发次数").apply { gravity = Gravity.CENTER }
    val tvHint = hintText(ui, "摇一下开发板就执行选定动作；适合盲操、课堂互动、演示翻页。")
    root.addView(rgAct); root.addView(etCmd, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 8) })
    root.addView(rgCool, LinearLayout.LayoutParams(-2, -2).apply { topMargin = M3Kit.dp(ui, 8) })
    root.addView(tvBig); root.addView(tvSub); root.addView(tvHint)

    val poller = SensorPoller(150L).apply {
        onSnapshot = { sn ->
            if (sn.g == "shake" && gate.allow(cooldownSec * 1000L)) {
                fires++
                cmd = etCmd.text.toString().ifBlank { "SCROLL:收到" }
                // The readout update and the send run on the UI thread, while the counter is
                // bumped in the snapshot callback before the hop.
                ui.runOnUiThread {
                    tvBig.text = fires.toString()
                    when (action) {
                        0 -> ui.sendLine(Protocol.custom(cmd))
                        1 -> ui.sendLine(Protocol.melody("POWERUP"))
                        2 -> ui.sendLine(Protocol.clear())
                        3 -> ui.sendLine(Protocol.show(rowsToMatrix(Patterns.HEART)))
                    }
                }
            }
        }
    }
    // Closing the dialog stops the poller, so no trigger can fire after the window is gone.
    showFeatureDialog(root, "摇晃触发器", { poller.start() }, { poller.stop() })
}

/** 手势锁：学 3 个动作作密码，按序重放才下发密语指令。 */
fun MainActivity.openGestureLock() {
    if (!requireConnected()) return
    val ui = this
    // pattern holds the learned gestures in order. learning stays true until three are recorded,
    // and pos is the index of the next expected gesture during replay.
    val pattern = ArrayList<String>()
    var learning = true
    var pos = 0
    val root = M3Kit.dialogRoot(ui)
    val tvBig = bigReadout(ui, "学习模式")
    val tvSub = labelText(ui, "依次做 3 个手势设成解锁口令")
    tvSub.gravity = Gravity.CENTER
    val rowDots = LinearLayout(ui).apply { orientation = LinearLayout.HORIZONTAL }
    // There are three equal-width dots, one per pattern slot; refreshDots recolours them.
    val dots = MutableList(3) {
        TextView(ui).apply {
            text = "○"; textSize = 22f; gravity = Gravity.CENTER
            setTextColor(ui.themeColor(com.google.android.material.R.attr.colorOutline))
        }.also { rowDots.addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
    }
    val etSecret = EditText(ui).apply {
        hint = "解锁后发送的指令，如 SCROLL:芝麻开门"; inputType = InputType.TYPE_CLASS_TEXT
        setText("SCROLL:芝麻开门"); textSize = 14f
    }
    val btnReset = MaterialButton(ui, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "重新学习手势" }
    val tvHint = hintText(ui, "防误触玩具：先依次做 3 个手势作为口令，之后只有按顺序复现才会触发密语指令；适合挂在包上防止路人乱按。")
    root.addView(tvBig); root.addView(tvSub); root.addView(rowDots, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 10) })
    root.addView(etSecret, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 10) })
    root.addView(btnReset, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 10) })
    root.addView(tvHint)

    // 已学到的手势实心，学习中的下一个位置标 ▶
    fun refreshDots() {
        // Dot state comes only from pattern.size and learning. For example, one learned gesture
        // shows ● ▶ ○, and once locked all three stay ● whatever pos is.
        dots.forEachIndexed { i, d ->
            when {
                i < pattern.size -> { d.text = "●"; d.setTextColor(ui.themeColor(com.google.android.material.R.attr.colorPrimary)) }
                i == pattern.size && learning -> { d.text = "▶"; d.setTextColor(ui.themeColor(com.google.android.material.R.attr.colorPrimary)) }
                else -> { d.text = "○"; d.setTextColor(ui.themeColor(com.google.android.material.R.attr.colorOutline)) }
            }
        }
    }
    refreshDots()

    // last and lastAt debounce snapshots. A gesture counts only if it differs from the last
    // counted one and comes at least 800 ms after it. For example, shake at 0 ms counts, tap at
    // 500 ms is dropped, and tap at 900 ms counts.
    var last: String? = null
    var lastAt = 0L
    val poller = SensorPoller(200L).apply {
        onSnapshot = { sn ->
            val g = sn.g
            val now = System.currentTimeMillis()
            if (g == null) last = null   // 板子回到 none（空闲）后，同一手势可再次计入
            if (g != null && g != last && now - lastAt >= 800 && g in GESTURE_OPTIONS) {
                last = g; lastAt = now
                // pattern, pos and the views are changed only on the UI thread, in the order the
                // snapshots arrive.
                ui.runOnUiThread {
                    if (learning) {
                        pattern.add(g)
                        // The third gesture locks: a learned shake, tap, logoup becomes the
                        // sequence that must be replayed.
                        if (pattern.size >= 3) { learning = false; tvBig.text = "已上锁"; tvSub.text = "按顺序复现手势解锁" }
                        else tvSub.text = "第 ${pattern.size + 1} 个手势（还要 ${3 - pattern.size} 个）"
                        refreshDots()
                    } else if (pattern.getOrNull(pos) == g) {
                        pos++; refreshDots()
                        // Once every slot has matched, the secret command and a success tone are
                        // sent, and pos returns to 0 so the lock can be opened again.
                        if (pos >= pattern.size) {
                            tvBig.text = "解锁！"
                            ui.sendLine(Protocol.custom(etSecret.text.toString().ifBlank { "SCROLL:芝麻开门" }))
                            ui.sendLine(Protocol.tone(1568, 300))
                            ui.featureSnack("手势口令正确，已执行")
                            pos = 0; refreshDots()
                        }
                    } else { pos = 0; refreshDots(); ui.sendLine(Protocol.tone(220, 150)) }
                }
            }
        }
    }
    btnReset.setOnClickListener {
        // Clearing last lets the first gesture after a reset count even if it matches the one just
        // seen. lastAt is kept, so the 800 ms gap still applies.
        pattern.clear(); learning = true; pos = 0; last = null
        tvBig.text = "学习模式"; tvSub.text = "依次做 3 个手势设成解锁口令"; refreshDots()
    }
    showFeatureDialog(root, "手势锁", { poller.start() }, { poller.stop() })
}

/** 连接哨兵：仪表板看在线时长 / 断线次数 / 方式。 */
fun MainActivity.openLinkMonitor() {
    val ui = this
    // since marks the start of the current online stretch, and 0 means offline. It is seeded from
    // the link state at open time.
    var since = if (ConnectionHub.isConnected()) System.currentTimeMillis() else 0L
    var drops = 0
    // A lastDrop of 0 means no drop has been seen in this dialog.
    var lastDrop = 0L
    var lastMsg = ""
    val root = M3Kit.dialogRoot(ui)
    val tvState = bigReadout(ui, if (ConnectionHub.isConnected()) "在线" else "离线")
    val tvInfo = labelText(ui, "").apply { gravity = Gravity.CENTER }
    val tvHint = hintText(ui, "实时跟踪连接状态、本次在线时长与断线次数；掉线会弹提醒。排查「时不时就连不上」的问题很直观。")
    root.addView(tvState); root.addView(tvInfo); root.addView(tvHint)

    fun refresh() {
        // Unknown or missing type codes show as 无.
        val via = when (ConnectionHub.type()) { "ble" -> "蓝牙 BLE"; "sim" -> "内置模拟器"; "usb" -> "USB 串口"; else -> "无" }
        val elapsed = if (since > 0) System.currentTimeMillis() - since else 0L
        // Minutes do not wrap at an hour: an elapsed 3,725,000 ms gives 62 and 5, shown as
        // "62:05".
        val onlineText = String.format(Locale.US, "%02d:%02d", elapsed / 60000, elapsed / 1000 % 60)
        // A drop 45 s ago shows as "45s 前".
        val dropText = if (lastDrop > 0) "${(System.currentTimeMillis() - lastDrop) / 1000}s 前" else "从未"
        tvInfo.text = "方式：$via\n本次在线：$onlineText\n断线次数：$drops（上次：$dropText）"
    }
    val listener = object : MicrobitConnection.Listener {
        override fun onState(state: ConnState) {
            ui.runOnUiThread {
                lastMsg = state.message
                if (state.connected) {
                    // Repeated connected states keep the original start time, so the online clock
                    // is not reset.
                    if (since == 0L) since = System.currentTimeMillis()
                    tvState.text = "在线"
                    tvState.setTextColor(ui.themeColor(com.google.android.material.R.attr.colorPrimary))
                } else {
                    // A drop counts only when coming from online (since > 0), so consecutive
                    // disconnected states count once. Connected, then two disconnect events, gives
                    // drops = 1 and one snackbar.
                    if (since > 0) { drops++; lastDrop = System.currentTimeMillis(); ui.featureSnack("连接已断开：$lastMsg", true) }
                    since = 0L
                    tvState.text = "离线"
                    tvState.setTextColor(ui.themeColor(com.google.android.material.R.attr.colorError))
                }
                refresh()
            }
        }
        override fun onData(data: String) {}
    }
    // The close callback removes this listener, so state updates stop with the dialog.
    ConnectionHub.addListener(listener)
    // The tick callback returns true to keep ticking. Each tick reruns refresh so the elapsed and
    // "ago" texts advance between state events.
    val clock = M3Kit.Ticker(LinkMonitorTick, mainHandler, { refresh(); true })
    refresh()
    showFeatureDialog(root, "连接哨兵", { clock.start() }, { clock.stop(); ConnectionHub.removeListener(listener) })
}

/** 指令编排：多条指令按步骤 + 延时顺序自动下发。 */
fun MainActivity.openCommandSeq() {
    val ui = this
    // Saved steps are decoded from the Prefs JSON into one mutable list, which the list view, add
    // listener, save, clear and close callback all share.
    val steps = ArrayList(CommandSeqStore.fromJson(Prefs.getCommandSeq(ui)))
    var running = false
    val root = M3Kit.dialogRoot(ui)
    val listBox = LinearLayout(ui).apply { orientation = LinearLayout.VERTICAL }
    // A height of 0 with weight 1 makes the list take the remaining dialog height.
    val scroll = ScrollView(ui).apply { layoutParams = LinearLayout.LayoutParams(-1, 0, 1f); addView(listBox) }
    val etCmd = EditText(ui).apply {
        hint = "指令，如 SHOW:00100,01110,11111,01110,00100"; inputType = InputType.TYPE_CLASS_TEXT; textSize = 13f
        typeface = Typeface.MONOSPACE
    }
    val etDelay = EditText(ui).apply { hint = "延时 ms"; inputType = InputType.TYPE_CLASS_NUMBER; setText("500"); textSize = 13f }
    val rowIn = LinearLayout(ui).apply { orientation = LinearLayout.HORIZONTAL }
    rowIn.addView(etCmd, LinearLayout.LayoutParams(0, -2, 1f))
    rowIn.addView(etDelay, LinearLayout.LayoutParams(M3Kit.dp(ui, 90), -2).apply { marginStart = M3Kit.dp(ui, 8) })
    val btnAdd = MaterialButton(ui).apply { text = "＋ 添加步骤" }
    val rowBtns = LinearLayout(ui).apply { orientation = LinearLayout.HORIZONTAL }
    val btnRun = MaterialButton(ui).apply { text = "按序执行" }
    val btnSave = MaterialButton(ui, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "保存" }
    val btnClear = MaterialButton(ui, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "清空" }
    rowBtns.addView(btnRun); rowBtns.addView(btnSave, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = M3Kit.dp(ui, 8) })
    rowBtns.addView(btnClear, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = M3Kit.dp(ui, 8) })
    val tvHint = hintText(ui, "把多条指令排成带延时的序列一键执行；适合固定演示流程、实验步骤、开场秀。")
    fun refresh() = refreshCommandSeqList(ui, steps, listBox)
    btnAdd.setOnClickListener(CommandSeqAddClickListener(etCmd, ui, etDelay, steps, listBox))
    btnSave.setOnClickListener { Prefs.setCommandSeq(ui, CommandSeqStore.toJson(steps)); ui.featureSnack("已保存 ${steps.size} 步编排") }
    // Clear persists the empty list at once, whereas adds, moves and deletes persist only on 保存 or
    // when the dialog closes.
    btnClear.setOnClickListener { steps.clear(); Prefs.setCommandSeq(ui, CommandSeqStore.toJson(steps)); refresh() }
    btnRun.setOnClickListener {
        if (steps.isEmpty()) { ui.featureSnack("先添加步骤"); return@setOnClickListener }
        if (!ui.requireConnected()) return@setOnClickListener
        // running blocks a second run while the worker is active. It is set before the thread
        // starts.
        if (running) return@setOnClickListener
        running = true
        btnRun.text = "执行中…"
        // The worker iterates a copy, so reordering or deleting rows during a run does not change
        // the sequence being sent.
        val snap = steps.toList()
        Thread {
            try {
                snap.forEachIndexed { i, s ->
                    if (ui.isFinishing || ui.isDestroyed) return@forEachIndexed
                    // Sends are posted to the UI thread; the worker thread only sleeps.
                    ui.runOnUiThread { ui.sendLine(Protocol.custom(s.command)) }
                    // Each delay follows its own step, and the last step's delay is never used.
                    // Steps with 500, 300 and 1000 ms wait 500, then 300, then end.
                    if (i < snap.size - 1) Thread.sleep(s.delayMs.toLong())
                }
            } catch (ie: InterruptedException) {
                // Re-setting the interrupt flag keeps the interruption visible to the thread after
                // the catch.
                Thread.currentThread().interrupt()
            } finally {
                // finally resets the flag and the button label whether the run completed or was
                // interrupted.
                running = false
                ui.runOnUiThread { btnRun.text = "按序执行" }
            }
        }.start()
    }
    root.addView(scroll); root.addView(rowIn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 8) })
    root.addView(btnAdd, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 6) })
    root.addView(rowBtns, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 8) })
    root.addView(tvHint)
    refresh()
    // There is no start callback. Closing saves the current steps, so reorders and deletions
    // persist even without pressing 保存.
    showFeatureDialog(root, "指令编排", null, { Prefs.setCommandSeq(ui, CommandSeqStore.toJson(steps)) })
}

/** 重绘指令编排的步骤列表：每行带上移 / 下移 / 删除。 */
private fun refreshCommandSeqList(ui: MainActivity, steps: ArrayList<CommandSeqStore.Step>, listBox: LinearLayout) {
    fun refresh() = refreshCommandSeqList(ui, steps, listBox)
    // The whole list is rebuilt after every change, so the index i captured by each row's buttons
    // always matches its current position.
    listBox.removeAllViews()
    if (steps.isEmpty()) { listBox.addView(labelText(ui, "还没有步骤，先在下面加一条").apply { textSize = 13f }); return }
    steps.forEachIndexed { i, s ->
        val row = LinearLayout(ui).apply { orientation = LinearLayout.HORIZONTAL }
        val tv = labelText(ui, "${i + 1}. ${s.command}  ⏱${s.delayMs}ms").apply {
            textSize = 12f; typeface = Typeface.MONOSPACE
        }
        row.addView(tv, LinearLayout.LayoutParams(0, -2, 1f))
        // Up is disabled on the first row and down on the last, so the swaps below never index
        // outside the list.
        val up = MaterialButton(ui, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "↑"; textSize = 11f; isEnabled = i > 0 }
        val dn = MaterialButton(ui, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "↓"; textSize = 11f; isEnabled = i < steps.size - 1 }
        val del = MaterialButton(ui, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "✕"; textSize = 11f }
        // The also-swap reads steps[i], stores steps[i-1] into slot i, then writes the old
        // steps[i] to i-1. Pressing up on the second row of [A, B, C] gives [B, A, C].
        up.setOnClickListener { steps[i - 1] = steps[i].also { steps[i] = steps[i - 1] }; refresh() }
        dn.setOnClickListener { steps[i + 1] = steps[i].also { steps[i] = steps[i + 1] }; refresh() }
        // Deletion changes only the in-memory list; it is saved by save, clear or closing the
        // dialog.
        del.setOnClickListener { steps.removeAt(i); refresh() }
        row.addView(up); row.addView(dn); row.addView(del)
        listBox.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 6) })
    }
}

/** 「添加步骤」：指令为空则拒收；延时按规则取值后追加一步并重绘列表。 */
internal fun onCommandSeqAddClick(
    etCmd: EditText, ui: MainActivity, etDelay: EditText, steps: ArrayList<CommandSeqStore.Step>,
    listBox: LinearLayout, view: View
) {
    // The command is trimmed, so a whitespace-only entry is rejected like an empty one.
    val c = etCmd.text.toString().trim()
    if (c.isEmpty()) { ui.featureSnack("先填指令"); return }
    // Blank or non-numeric input gives 500, "90000" is clamped to 60000, and a negative value
    // becomes 0.
    val ms = etDelay.text.toString().toIntOrNull()?.coerceIn(0, 60000) ?: 500
    // Only the command field is cleared; the delay stays for the next step.
    steps.add(CommandSeqStore.Step(c, ms)); etCmd.setText(""); refreshCommandSeqList(ui, steps, listBox)
}

/** 快捷面板：从全部功能里挑常用，打开后变可点击的按钮宫格。 */
fun MainActivity.openQuickPanel() {
    val ui = this
    // picked is a mutable copy of the saved feature ids, shared by the chip listeners and the
    // panel builder.
    val picked = HashSet(Prefs.getQuickPanel(ui))
    val root = M3Kit.dialogRoot(ui)
    val tvInfo = labelText(ui, "").apply { gravity = Gravity.CENTER }
    val box = LinearLayout(ui).apply { orientation = LinearLayout.VERTICAL }
    val scroll = ScrollView(ui).apply { layoutParams = LinearLayout.LayoutParams(-1, 0, 1f); addView(box) }
    val chips = HashMap<String, Chip>()
    // Chips appear under a heading per category, in the order of Category.entries.
    FeatureCatalog.Category.entries.forEach { cat ->
        box.addView(labelText(ui, cat.title, true).apply { textSize = 12f }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 8) })
        FeatureCatalog.byCategory(cat).forEach { f ->
            val c = Chip(ui).apply {
                text = f.title; isCheckable = true; isChecked = picked.contains(f.id)
                // The listener is given the chip itself so it can read the chip's checked state.
                setOnClickListener(FeatureChipClickListener(this, picked, f, ui, tvInfo))
            }
            chips[f.id] = c
            box.addView(c, LinearLayout.LayoutParams(-1, -2))
        }
    }
    val btnOpen = MaterialButton(ui).apply { text = "打开面板" }
    val tvHint = hintText(ui, "从全部功能里挑常用的收进宫格；宫格点按直接打开对应功能。")
    tvInfo.text = "已选 ${picked.size} 项，点右下角「打开面板」直接进宫格"
    root.addView(tvInfo); root.addView(scroll)
    root.addView(btnOpen, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 10) })
    root.addView(tvHint)
    btnOpen.setOnClickListener {
        if (picked.isEmpty()) { ui.featureSnack("先勾选几个常用功能"); return@setOnClickListener }
        // d is assigned only after show(). The card listeners read it at click time, by which
        // point it is set.
        var d: DialogInterface? = null
        val panel = LinearLayout(ui).apply { orientation = LinearLayout.VERTICAL }
        val grid = GridLayout(ui).apply { columnCount = 3 }
        // Grid order follows FEATURES, not the order of picking. Width 0 with weight 1 splits each
        // row of three evenly.
        FeatureCatalog.FEATURES.filter { picked.contains(it.id) }.forEach { f ->
            val card = MaterialCardView(ui).apply {
                radius = M3Kit.dp(ui, 12).toFloat(); cardElevation = 0f
                strokeColor = ui.themeColor(com.google.android.material.R.attr.colorOutlineVariant)
                strokeWidth = M3Kit.dp(ui, 1)
                setCardBackgroundColor(ui.themeColor(com.google.android.material.R.attr.colorSurface))
            }
            val inner = LinearLayout(ui).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(M3Kit.dp(ui, 6), M3Kit.dp(ui, 10), M3Kit.dp(ui, 6), M3Kit.dp(ui, 10))
            }
            inner.addView(ImageView(ui).apply {
                setImageResource(f.icon)
                imageTintList = ColorStateList.valueOf(ui.themeColor(com.google.android.material.R.attr.colorPrimary))
            })
            inner.addView(TextView(ui).apply { text = f.title; textSize = 11f; gravity = Gravity.CENTER })
            card.addView(inner)
            // The panel dialog is dismissed before onFuncClick opens the chosen feature.
            card.setOnClickListener { d?.dismiss(); ui.onFuncClick(f.id) }
            grid.addView(card, GridLayout.LayoutParams().apply {
                width = 0; columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(M3Kit.dp(ui, 4), M3Kit.dp(ui, 4), M3Kit.dp(ui, 4), M3Kit.dp(ui, 4))
            })
        }
        panel.addView(grid)
        d = MaterialAlertDialogBuilder(ui).setTitle("快捷面板").setView(panel).setNegativeButton("关闭", null).show()
    }
    // No callbacks are needed, because each chip toggle already saves the selection.
    showFeatureDialog(root, "快捷面板")
}

/** 快捷面板里勾选 / 取消一个功能：按 [chip] 的勾选状态增删，随即保存并刷新已选计数。 */
internal fun onFeatureChipClick(
    chip: Chip, picked: HashSet<String>, feature: FeatureCatalog.Feature, ui: MainActivity,
    tvInfo: TextView, view: View
) {
    // A checkable Chip flips its checked state before its click listener runs, so isChecked is the
    // new state.
    if (chip.isChecked) picked.add(feature.id) else picked.remove(feature.id)
    // The selection is written on every toggle, not when the dialog closes.
    Prefs.setQuickPanel(ui, picked)
    tvInfo.text = "已选 ${picked.size} 项，点右下角「打开面板」直接进宫格"
}

/** 实时日志流：收到的数据与连接状态留痕，可过滤、暂停、导出。 */
fun MainActivity.openLogStream() {
    val ui = this
    // 200 is only the initial capacity; push enforces the cap.
    val lines = ArrayDeque<String>(200)
    var paused = false
    // The filter applies only to lines pushed after it changes; lines already shown are not
    // re-filtered.
    var filter = ""
    val t0 = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    val root = M3Kit.dialogRoot(ui)
    val etFilter = EditText(ui).apply { hint = "过滤关键字（留空显示全部）"; inputType = InputType.TYPE_CLASS_TEXT; textSize = 13f }
    val tvLog = TextView(ui).apply {
        textSize = 11f; typeface = Typeface.MONOSPACE; setTextIsSelectable(true)
    }
    val scroll = ScrollView(ui).apply { layoutParams = LinearLayout.LayoutParams(-1, 0, 1f); addView(tvLog) }
    val rowBtns = LinearLayout(ui).apply { orientation = LinearLayout.HORIZONTAL }
    val btnPause = MaterialButton(ui).apply { text = "暂停滚动" }
    val btnExport = MaterialButton(ui, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "导出" }
    val btnClear = MaterialButton(ui, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "清空" }
    rowBtns.addView(btnPause); rowBtns.addView(btnExport, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = M3Kit.dp(ui, 8) })
    rowBtns.addView(btnClear, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = M3Kit.dp(ui, 8) })
    val tvHint = hintText(ui, "所有串口收发实时留痕（→ 发出 / ← 收到）；排查指令是否真的送达、回包是否正常。")
    root.addView(etFilter); root.addView(scroll)
    root.addView(rowBtns, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 8) })
    root.addView(tvHint)

    // 追加一行日志，最多保留 200 行并滚到底
    fun push(dir: String, line: String) {
        // While paused, incoming lines are discarded, not buffered, so they never appear after
        // resuming.
        if (paused) return
        // A multi-line payload becomes one row: "A\nB" is shown as "A ⏎ B".
        val clean = line.trim().replace("\n", " ⏎ ")
        // The match is a case-insensitive substring test on the cleaned line, made before the
        // timestamp is added.
        if (filter.isNotEmpty() && !clean.contains(filter, true)) return
        lines.addLast("${t0.format(Date())} $dir $clean")
        while (lines.size > 200) lines.removeFirst()
        tvLog.text = lines.joinToString("\n")
        // Posting defers the scroll until after the TextView lays out its new text.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }
    val listener = object : MicrobitConnection.Listener {
        // Both callbacks hop to the UI thread, so the deque and tvLog are touched only there.
        override fun onData(data: String) { ui.runOnUiThread { push("←", data) } }
        override fun onState(state: ConnState) { ui.runOnUiThread { push("--", "STATE ${state.connected} ${state.message}") } }
    }
    ConnectionHub.addListener(listener)
    M3Kit.doAfterTextChanged(etFilter) { filter = it }
    btnPause.setOnClickListener { paused = !paused; btnPause.text = if (paused) "继续滚动" else "暂停滚动" }
    // Clear empties the in-memory log only; earlier exports are untouched.
    btnClear.setOnClickListener { lines.clear(); tvLog.text = "" }
    btnExport.setOnClickListener {
        if (lines.isEmpty()) { ui.featureSnack("暂无日志"); return@setOnClickListener }
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // The file goes into a "packaged" subfolder of the app cache and is shared as a content
        // URI from the authority packageName + ".fileprovider".
        val dir = File(ui.cacheDir, "packaged").apply { mkdirs() }
        val f = File(dir, "串口日志-$ts.txt")
        runCatching { f.writeText(lines.joinToString("\n")) }.onSuccess {
            val uri = FileProvider.getUriForFile(ui, ui.packageName + ".fileprovider", f)
            val send = Intent(Intent.ACTION_SEND).apply {
                // The read grant lets the receiving app open the content URI.
                type = "text/plain"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // If no app takes the chooser, a snackbar says so. A failed write is reported
            // separately with the exception message.
            runCatching { ui.startActivity(Intent.createChooser(send, "导出串口日志")) }
                .onFailure { ui.featureSnack("没有可处理文本的应用") }
        }.onFailure { ui.featureSnack("保存失败：${it.message}") }
    }
    // Closing removes the listener, so logging stops with the dialog.
    showFeatureDialog(root, "实时日志", null, { ConnectionHub.removeListener(listener) })
}

/** 空闲机器人：久无操作 → 自动眨眼 + 播报问候；有操作 → 复位。 */
fun MainActivity.openIdleBot() {
    if (!requireConnected()) return
    val ui = this
    // An IntRef is used so IdleBotListener, which receives the same object, sees chip changes
    // without reopening.
    val idleSec = Ref.IntRef().apply { element = 60 }
    val root = M3Kit.dialogRoot(ui)
    val tvBig = bigReadout(ui, "待机")
    val tvSub = labelText(ui, "").apply { gravity = Gravity.CENTER }
    val rgIdle = ChipGroup(ui).apply { isSingleSelection = true }
    listOf(30, 60, 120).forEach { s ->
        rgIdle.addView(Chip(ui).apply {
            text = "${s}s 无操作"; isCheckable = true; isChecked = s == idleSec.element
            setOnClickListener { idleSec.element = s }
        })
    }
    val tvHint = hintText(ui, "开发板闲置超时后自动眨眼 + 播报问候语，有人碰它就复位；展台无人值守时自己会「找存在感」。")
    root.addView(tvBig); root.addView(tvSub)
    root.addView(rgIdle, LinearLayout.LayoutParams(-2, -2).apply { topMargin = M3Kit.dp(ui, 10) })
    root.addView(tvHint)

    // IdleBotListener 判活动（x/y/z 变化、按键、手势）并在闲置超时时打招呼；上帧、最近活动时刻、
    // 打招呼标记都放在 Ref 里由它读写。
    val lastActiveAt = Ref.LongRef().apply { element = System.currentTimeMillis() }
    val poller = SensorPoller(300L).apply {
        // A fresh ObjectRef and BooleanRef are made on each open, so the previous-frame and
        // greeted state start unset and false every time.
        onSnapshot = IdleBotListener(Ref.ObjectRef(), lastActiveAt, Ref.BooleanRef(), ui, tvBig, tvSub, idleSec)
    }
    showFeatureDialog(root, "空闲机器人", { poller.start() }, { poller.stop() })
}

/** 后台线程里眨 4 次眼，再滚动播报问候语。 */
internal fun blinkIdleBotGreeting(ui: MainActivity) {
    // The animation runs on its own thread so the sleeps do not block the UI, and each send is
    // posted back to the UI thread.
    Thread {
        try {
            // Each cycle shows the first frame for 300 ms, then the second for 200 ms: four cycles
            // take about 2 s before the scroll text.
            repeat(4) {
                if (ui.isFinishing || ui.isDestroyed) return@repeat
                ui.runOnUiThread {
                    ui.sendLine(Protocol.show(rowsToMatrix(listOf("00000", "01010", "00000", "10001", "01110"))))
                }
                Thread.sleep(300)
                ui.runOnUiThread {
                    ui.sendLine(Protocol.show(rowsToMatrix(listOf("00000", "00000", "00000", "10001", "01110"))))
                }
                Thread.sleep(200)
            }
            ui.runOnUiThread { ui.sendLine(Protocol.scroll("无聊了，来玩呀")) }
        } catch (ie: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }.start()
}

/** 陀螺仪指针：进指针模式页（无障碍授权、启停指针服务都在那边）。 */
fun MainActivity.openPointer() {
    startActivity(Intent(this, PointerModeActivity::class.java))
}

/** 自定义指令：任意一行串口指令原样下发，窗口不关可连发。 */
fun MainActivity.openCustom() {
    if (!requireConnected()) return
    val ui = this
    val view = LayoutInflater.from(ui).inflate(R.layout.dialog_input, null)
    val til = view.findViewById<TextInputLayout>(R.id.til)
    val etInput = view.findViewById<EditText>(R.id.etInput)
    til.hint = "指令，如 SCROLL:Hi 或 BRIGHT:5"
    etInput.typeface = Typeface.MONOSPACE
    // The positive button gets a null listener here. Its real listener is attached through
    // getButton, which returns the button only after show().
    val dialog = MaterialAlertDialogBuilder(ui).setTitle("自定义指令").setView(view)
        .setPositiveButton("发送", null).setNegativeButton("关闭", null).show()
    // 覆盖确定键的监听：空指令只提示不关窗，发出后也留着窗口方便连发。
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
        val line = etInput.text.toString().trim()
        if (line.isEmpty()) { ui.featureSnack("先填指令"); return@setOnClickListener }
        // The dialog stays open after sending, so the same or an edited line can be sent again.
        ui.sendLine(Protocol.custom(line))
        ui.featureSnack("已发送：$line")
    }
}

/** 宏指令：收藏常用指令（有序去重，最多 20 条），点一下就发送。 */
fun MainActivity.openMacro() {
    val ui = this
    val root = M3Kit.dialogRoot(ui)
    val listBox = LinearLayout(ui).apply { orientation = LinearLayout.VERTICAL }
    val scroll = ScrollView(ui).apply { layoutParams = LinearLayout.LayoutParams(-1, 0, 1f); addView(listBox) }
    val etCmd = EditText(ui).apply {
        hint = "指令，如 SCROLL:Hello"; inputType = InputType.TYPE_CLASS_TEXT; textSize = 13f
        typeface = Typeface.MONOSPACE
    }
    val btnAdd = MaterialButton(ui).apply { text = "＋ 收藏" }
    val tvHint = hintText(ui, "把常用指令收进宏，点一下就发送，✕ 删除；最多 20 条，重复的只留一条。")
    // refresh draws the list it is given rather than reading Prefs, so callers pass the list
    // returned by the Prefs call they just made.
    fun refresh(macros: List<String>) {
        listBox.removeAllViews()
        if (macros.isEmpty()) { listBox.addView(labelText(ui, "还没有宏，先在下面收藏一条").apply { textSize = 13f }); return }
        macros.forEach { cmd ->
            val row = LinearLayout(ui).apply { orientation = LinearLayout.HORIZONTAL }
            val btnSend = MaterialButton(ui, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = cmd; textSize = 12f; isAllCaps = false; typeface = Typeface.MONOSPACE
            }
            val btnDel = MaterialButton(ui, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "✕"; textSize = 11f }
            // Sending needs the link; managing the list does not.
            btnSend.setOnClickListener {
                if (!ui.requireConnected()) return@setOnClickListener
                ui.sendLine(Protocol.custom(cmd)); ui.featureSnack("已发送：$cmd")
            }
            // removeMacro returns the remaining list, which is redrawn directly.
            btnDel.setOnClickListener { refresh(Prefs.removeMacro(ui, cmd)) }
            row.addView(btnSend, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(btnDel, LinearLayout.LayoutParams(-2, -2).apply { marginStart = M3Kit.dp(ui, 8) })
            listBox.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 6) })
        }
    }
    btnAdd.setOnClickListener {
        val c = etCmd.text.toString().trim()
        if (c.isEmpty()) { ui.featureSnack("先填指令"); return@setOnClickListener }
        // addMacro returns the stored list. The field is cleared only if the command is in that
        // list, so a rejected command stays in the field.
        val macros = Prefs.addMacro(ui, c)
        // Prefs keeps the first 20, so a 21st command is not stored.
        if (c !in macros) ui.featureSnack("最多收藏 20 条，先删掉几条") else etCmd.setText("")
        refresh(macros)
    }
    root.addView(scroll); root.addView(etCmd, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 8) })
    root.addView(btnAdd, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 6) })
    root.addView(tvHint)
    // No close callback is needed, because every add and delete already writes through Prefs.
    refresh(Prefs.getMacros(ui))
    showFeatureDialog(root, "宏指令")
}

/** 定时任务：按固定间隔循环下发同一条指令，关窗即停。 */
fun MainActivity.openTimer() {
    if (!requireConnected()) return
    val ui = this
    // cmd and intervalSec are copied from the fields only on start, so edits while running take
    // effect after a stop and restart.
    var cmd = ""
    var intervalSec = 5
    var fires = 0
    var running = false
    val root = M3Kit.dialogRoot(ui)
    val etCmd = EditText(ui).apply {
        hint = "指令，如 SCROLL:喝水啦"; inputType = InputType.TYPE_CLASS_TEXT; textSize = 13f
        typeface = Typeface.MONOSPACE
    }
    val etSec = EditText(ui).apply { hint = "间隔 秒"; inputType = InputType.TYPE_CLASS_NUMBER; setText("5"); textSize = 13f }
    val rowIn = LinearLayout(ui).apply { orientation = LinearLayout.HORIZONTAL }
    rowIn.addView(etCmd, LinearLayout.LayoutParams(0, -2, 1f))
    rowIn.addView(etSec, LinearLayout.LayoutParams(M3Kit.dp(ui, 90), -2).apply { marginStart = M3Kit.dp(ui, 8) })
    val tvBig = bigReadout(ui, "0")
    val tvSub = labelText(ui, "已发送次数").apply { gravity = Gravity.CENTER }
    val btnRun = MaterialButton(ui).apply { text = "开始" }
    val tvHint = hintText(ui, "按设定间隔（1–3600 秒）循环发送同一条指令，开始时先发一次；适合定时提醒、展台循环播放。关闭窗口即停止。")
    root.addView(rowIn); root.addView(tvBig); root.addView(tvSub)
    root.addView(btnRun, LinearLayout.LayoutParams(-1, -2).apply { topMargin = M3Kit.dp(ui, 10) })
    root.addView(tvHint)

    // halt resets the flag and labels but does not stop the ticker. The stop button stops it
    // first, and fire returns false so the ticker ends.
    fun halt() { running = false; btnRun.text = "开始"; tvSub.text = "已发送次数" }
    // 发一次；链路断了就停下并提示，Ticker 随之结束。
    fun fire(): Boolean {
        // The Boolean from sendLine serves as the link check; a failed send halts the task.
        if (!ui.sendLine(Protocol.custom(cmd))) { halt(); ui.featureSnack("未连接开发板，定时任务已停止", true); return false }
        fires++
        tvBig.text = fires.toString()
        return true
    }
    // The interval is passed as a lambda, so the ticker gets intervalSec as set at start. fire's
    // result decides whether ticking continues.
    val ticker = M3Kit.Ticker({ intervalSec * 1000L }, mainHandler, { fire() })
    btnRun.setOnClickListener {
        if (running) { ticker.stop(); halt(); return@setOnClickListener }
        val c = etCmd.text.toString().trim()
        if (c.isEmpty()) { ui.featureSnack("先填指令"); return@setOnClickListener }
        val sec = etSec.text.toString().toIntOrNull()
        // Only 1 to 3600 is accepted: "0", "4000" and blank (null) are all rejected before any
        // state changes.
        if (sec == null || sec !in 1..3600) { ui.featureSnack("间隔要填 1–3600 之间的秒数"); return@setOnClickListener }
        cmd = c; intervalSec = sec; fires = 0; running = true
        btnRun.text = "停止"; tvSub.text = "每 ${sec}s 发送一次"
        // The first send happens at once, and the ticker starts only if that send succeeded.
        if (fire()) ticker.start()
    }
    // Closing the dialog stops the ticker, so nothing is sent after the window is gone.
    showFeatureDialog(root, "定时任务", null, { ticker.stop() })
}

/** 开发者工具：进开发者页（协议自检 / 连接诊断 / 指令注入）。 */
fun MainActivity.openDevTools() {
    startActivity(Intent(this, DeveloperActivity::class.java))
}
