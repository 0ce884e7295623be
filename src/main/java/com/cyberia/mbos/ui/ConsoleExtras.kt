/*
 * Builds the console's feature dialogs, the small view factories they share, and a 5×5 LED grid
 * editor. Most open* functions first check the board connection. Each then assembles its views
 * under M3Kit.dialogRoot and creates a SensorPoller whose onSnapshot callback renders each
 * snapshot. The dialog's show and dismiss callbacks start and stop that poller. Per-dialog state
 * lives in local variables or Ref holders captured by closures, so every opening starts from empty
 * stats. The LED editor tags each cell so that setMatrixCell can later recolour one cell without
 * rebuilding the grid.
 */
package com.cyberia.mbos.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.cyberia.mbos.MainActivity
import com.cyberia.mbos.R
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.util.themeColor

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.atan2

/** 控制台特色功能弹窗与辅助 UI（温度计 / 光线计 / 水平仪 / 按钮监视器 / 传感器记录仪 / LED 矩阵编辑）。 */

internal const val LED_ON_COLOR = 0xFFF2A900.toInt()

/**
 * Handler bound to the main looper, so work posted to it runs on the UI thread.
 */
internal val mainHandler = Handler(Looper.getMainLooper())

/**
 * Anchored to consoleRoot; errors stay on screen longer (LENGTH_LONG) than ordinary notices.
 */
internal fun MainActivity.featureSnack(msg: String, isError: Boolean = false) {
    Snackbar.make(consoleRoot, msg, if (isError) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT).show()
}

/**
 * Creates and shows a Material dialog around an already-built view, and returns it so the caller
 * can dismiss it.
 */
internal fun MainActivity.showFeatureDialog(
    view: View,
    title: String? = null,
    onShow: (() -> Unit)? = FeatureDialogNoOpShow,
    onDismiss: () -> Unit = FeatureDialogNoOpDismiss,
): AlertDialog {
    val builder = MaterialAlertDialogBuilder(this)
        .setView(view)
    title?.let { builder.setTitle(it) }
    val dialog = builder.create()
    // Listeners are attached before show(), so onShow fires for this showing; feature dialogs use
    // it to start their pollers and onDismiss to stop them.
    dialog.setOnShowListener { onShow?.invoke() }
    dialog.setOnDismissListener { onDismiss() }
    // Called on the content view before the dialog is shown.
    M3Kit.styleButtons(view)
    dialog.show()
    return dialog
}

/**
 * Gate used at the top of the feature openers: when not connected it shows a snack and returns
 * false, so the caller returns without building the dialog.
 */
internal fun MainActivity.requireConnected(): Boolean {
    if (ConnectionHub.isConnected()) return true
    featureSnack("未连接开发板，请先连接")
    return false
}

/**
 * Plain-function forms of the helpers, for callers that hold the activity as a value rather than
 * as a receiver.
 */
internal fun featureSnack(activity: MainActivity, msg: String) = activity.featureSnack(msg)

/**
 * The extension and the plain function would both compile to requireConnected(MainActivity) on the
 * JVM, so one needs a distinct JVM name to avoid a signature clash; the same applies to the three
 * Context wrappers below.
 */
@JvmName("requireConnectedOf")
internal fun requireConnected(activity: MainActivity): Boolean = activity.requireConnected()

@JvmName("bigReadoutOn")
internal fun Context.bigReadout(text: String = "--"): TextView = bigReadout(this, text)

@JvmName("hintTextOn")
internal fun Context.hintText(text: String): TextView = hintText(this, text)

@JvmName("labelTextOn")
internal fun Context.labelText(text: String, bold: Boolean = false): TextView = labelText(this, text, bold)

/**
 * Large bold, centred readout in the primary colour, used for the main value of each meter.
 */
internal fun bigReadout(context: Context, text: String = "--"): TextView = TextView(context).apply {
    this.text = text
    textSize = 40f
    setTypeface(typeface, Typeface.BOLD)
    setTextColor(context.themeColor(com.google.android.material.R.attr.colorPrimary))
    gravity = Gravity.CENTER
}

internal fun hintText(context: Context, text: String): TextView = TextView(context).apply {
    this.text = text
    textSize = 12f
    setTextColor(context.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
    setPadding(0, M3Kit.dp(context, 10), 0, 0)
}

internal fun labelText(context: Context, text: String, bold: Boolean = false): TextView = TextView(context).apply {
    this.text = text
    textSize = 14f
    if (bold) setTypeface(typeface, Typeface.BOLD)
    setTextColor(context.themeColor(com.google.android.material.R.attr.colorOnSurface))
}

/**
 * Sets a top margin in dp and returns the same view so it can be chained onto a factory call. If
 * the view has no layout params, fresh LinearLayout params are attached. If it has params of
 * another type, the margin is skipped and those params are kept.
 */
internal fun <T : View> T.topMargin(context: Context, v: Int): T {
    val lp = layoutParams ?: LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
    (lp as? LinearLayout.LayoutParams)?.topMargin = M3Kit.dp(context, v)
    layoutParams = lp
    return this
}

/**
 * Flat card (no elevation) drawn with a 1dp outline and 16dp corners, used for the button
 * monitor's key cards.
 */
internal fun featureCard(context: Context): MaterialCardView = MaterialCardView(context).apply {
    radius = M3Kit.dp(context, 16).toFloat()
    cardElevation = 0f
    setCardBackgroundColor(context.themeColor(com.google.android.material.R.attr.colorSurface))
    strokeColor = context.themeColor(com.google.android.material.R.attr.colorOutlineVariant)
    strokeWidth = M3Kit.dp(context, 1)
}

// ── 温度计 ───────────────────────────────────────
internal fun MainActivity.openThermometer() {
    // Min and max start as null, so the first reading sets both; the sum and count feed a running
    // mean over the whole session.
    if (!requireConnected()) return
    val ctx: MainActivity = this
    // Ref holders are shared mutable cells. The same instances are handed to ThermometerListener,
    // so its updates and the unit button here act on one shared state.
    val fahrenheit = Ref.BooleanRef()
    val alarmed = Ref.BooleanRef()
    val minT = Ref.ObjectRef<Double?>()
    val maxT = Ref.ObjectRef<Double?>()
    val sumT = Ref.DoubleRef()
    val count = Ref.IntRef()

    val root = M3Kit.dialogRoot(ctx)
    val tvBig = bigReadout(ctx, "--.- °C")
    val tvStats = labelText(ctx, "最低 --  最高 --  均值 --").apply { gravity = Gravity.CENTER }

    val btnUnit = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
        text = "切换为 °F"
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL; topMargin = M3Kit.dp(ctx, 12)
        }
    }
    val tvHint = hintText(
        ctx,
        "micro:bit 温度传感器贴近主板，读数通常比环境温度高 3–6°C，属正常现象；连续监测同一姿态下的变化更有意义。超过 45°C 会报警并蜂鸣。",
    )
    root.addView(tvBig); root.addView(tvStats); root.addView(btnUnit); root.addView(tvHint)

    // Only flips the flag. The displayed text switches unit on the next poll, because
    // renderThermometerReading reads the flag each time.
    btnUnit.setOnClickListener {
        fahrenheit.element = !fahrenheit.element
        btnUnit.text = if (fahrenheit.element) "切换为 °C" else "切换为 °F"
    }

    val poller = SensorPoller(800L)
    // The snapshot handler is a separate listener object that receives every piece of state it
    // must update.
    poller.onSnapshot = ThermometerListener(this, minT, maxT, sumT, count, tvBig, fahrenheit, tvStats, alarmed)
    showFeatureDialog(root, title = "温度计", onShow = { poller.start() }, onDismiss = { poller.stop() })
}

/**
 * 温度计的一次刷新，由 [ThermometerListener] 在 UI 线程调用：更新读数与 最低/最高/均值，45°C 起报警一次。
 */
internal fun renderThermometerReading(
    minT: Ref.ObjectRef<Double?>, maxT: Ref.ObjectRef<Double?>, sumT: Ref.DoubleRef, count: Ref.IntRef,
    tvBig: TextView, fahrenheit: Ref.BooleanRef, tvStats: TextView,
    alarmed: Ref.BooleanRef, activity: MainActivity, t: Double,
) {
    // Stats are always stored in °C and converted only for display, so toggling the unit never
    // corrupts min, max or mean.
    minT.element = minT.element?.coerceAtMost(t) ?: t; maxT.element = maxT.element?.coerceAtLeast(t) ?: t
    sumT.element += t; count.element++
    val avg = sumT.element / count.element
    fun fmt(v: Double) = if (fahrenheit.element) "%.1f°F".format(Locale.US, v * 9 / 5 + 32) else "%.1f°C".format(Locale.US, v)
    // Fahrenheit is v*9/5+32; for example, 25.0 °C shows as 77.0 °F and 45.0 °C as 113.0 °F.
    tvBig.text = if (fahrenheit.element) "%.1f °F".format(Locale.US, t * 9 / 5 + 32) else "%.1f °C".format(Locale.US, t)
    tvStats.text = "最低 ${fmt(minT.element!!)}  最高 ${fmt(maxT.element!!)}  均值 ${fmt(avg)}"
    val hot = t >= 45.0
    tvBig.setTextColor(activity.themeColor(
        if (hot) com.google.android.material.R.attr.colorError
        else com.google.android.material.R.attr.colorPrimary,
    ))
    // The alarm is edge-triggered. Readings 46, 47, 48 send one tone, because alarmed stays true.
    // A reading below 45 re-arms it, so 44 followed by 45 sends a second tone.
    if (hot && !alarmed.element) { alarmed.element = true; activity.sendLine(Protocol.tone(1600, 400)) }
    if (!hot) alarmed.element = false
}

// ── 光线计 ───────────────────────────────────────
internal fun MainActivity.openLightMeter() {
    if (!requireConnected()) return
    val ctx: MainActivity = this
    // Session min and max, captured by render; both are null until the first reading arrives.
    var minL: Int? = null
    var maxL: Int? = null

    val root = M3Kit.dialogRoot(ctx)
    val tvBig = bigReadout(ctx, "---")
    val tvLabel = labelText(ctx, "等待读数…", bold = true).apply { gravity = Gravity.CENTER }
    val tvStats = labelText(ctx, "最低 ---  最高 ---").apply { gravity = Gravity.CENTER }
    val track = ProgressTrack(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, M3Kit.dp(ctx, 14)).apply { topMargin = M3Kit.dp(ctx, 16) }
    }
    val tvHint = hintText(
        ctx,
        "读数范围 0–255（micro:bit 用 LED 矩阵测环境光）。用手遮住矩阵可以看到读数骤降，移开手电筒会飙升。适合做遮光 / 光照对比小实验。",
    )
    root.addView(tvBig); root.addView(tvLabel); root.addView(track); root.addView(tvStats); root.addView(tvHint)

    // Buckets the reading by its upper bound: for example, 15 is the darkest band, 100 falls in
    // the 80–159 band and 240 lands in the last branch.
    fun describe(l: Int): String = when {
        l < 20 -> "很暗（接近夜间）"
        l < 80 -> "偏暗"
        l < 160 -> "适中"
        l < 230 -> "明亮"
        else -> "强光 / 直射"
    }

    fun render(l: Int) {
        minL = minL?.coerceAtMost(l) ?: l; maxL = maxL?.coerceAtLeast(l) ?: l
        tvBig.text = l.toString()
        tvLabel.text = describe(l)
        tvStats.text = "最低 $minL  最高 $maxL"
        // Maps the 0–255 reading onto the bar; for example, 128 gives a fraction of about 0.50.
        track.fraction = l / 255f
    }

    val poller = SensorPoller(800L)
    // Snapshots without a light value are ignored; otherwise rendering is moved onto the UI thread
    // because it touches views.
    poller.onSnapshot = { s ->
        s.l?.let { l ->
            runOnUiThread { render(l) }
        }
    }
    showFeatureDialog(root, title = "光线计", onShow = { poller.start() }, onDismiss = { poller.stop() })
}

// ── 水平仪 ───────────────────────────────────────
internal fun MainActivity.openLevel() {
    if (!requireConnected()) return
    val ctx: MainActivity = this
    // Stage and bubble sizes in pixels; the bubble can travel at most half their difference from
    // the centre in each axis.
    val box = M3Kit.dp(ctx, 220)
    val bubble = M3Kit.dp(ctx, 30)
    // Tracks whether the "levelled" tone has already played for the current flat spell.
    var leveled = false

    val root = M3Kit.dialogRoot(ctx)
    val stage = FrameLayout(ctx).apply { layoutParams = LinearLayout.LayoutParams(box, box).apply { gravity = Gravity.CENTER_HORIZONTAL } }
    // 外圈
    val ring = View(ctx).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(M3Kit.dp(ctx, 2), ctx.themeColor(com.google.android.material.R.attr.colorOutline))
            setColor(ctx.themeColor(com.google.android.material.R.attr.colorSurfaceVariant))
        }
    }
    stage.addView(ring, FrameLayout.LayoutParams(box, box, Gravity.CENTER))
    // 十字
    val crossH = View(ctx).apply { setBackgroundColor(ctx.themeColor(com.google.android.material.R.attr.colorOutline)) }
    stage.addView(crossH, FrameLayout.LayoutParams(M3Kit.dp(ctx, 60), 1, Gravity.CENTER))
    val crossV = View(ctx).apply { setBackgroundColor(ctx.themeColor(com.google.android.material.R.attr.colorOutline)) }
    stage.addView(crossV, FrameLayout.LayoutParams(1, M3Kit.dp(ctx, 60), Gravity.CENTER))
    // 中心小圈
    val target = View(ctx).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(M3Kit.dp(ctx, 1), ctx.themeColor(com.google.android.material.R.attr.colorPrimary))
        }
    }
    stage.addView(target, FrameLayout.LayoutParams(M3Kit.dp(ctx, 28), M3Kit.dp(ctx, 28), Gravity.CENTER))
    // 水泡
    val dot = View(ctx).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ctx.themeColor(com.google.android.material.R.attr.colorPrimary))
        }
    }
    stage.addView(dot, FrameLayout.LayoutParams(bubble, bubble, Gravity.CENTER))

    val angleRead = labelText(ctx, "X 轴 0.0°   Y 轴 0.0°", bold = true).apply { gravity = Gravity.CENTER; topMargin(ctx, 14) }
    val statRead = labelText(ctx, "倾斜中…").apply { gravity = Gravity.CENTER; topMargin(ctx, 6) }
    val tvHint = hintText(
        ctx,
        "把开发板平放，气泡会随倾角滑动；气泡进入中心小圈即「已调平」。桌面调平、支架找平、简单倾角测量都能用。",
    )

    root.addView(stage); root.addView(angleRead); root.addView(statRead); root.addView(tvHint)

    // With a 220dp stage and 30dp bubble this is 95dp worth of pixels, the distance from the
    // centre to where the bubble touches the ring.
    val maxOffset = (box - bubble) / 2f
    fun render(s: SensorSnapshot) {
        // Missing axes default to 0 for x and y and to 1024 for z, so a partial snapshot is drawn
        // as lying flat.
        val ax = (s.x ?: 0).toDouble()
        val ay = (s.y ?: 0).toDouble()
        // z is clamped to at least 1 so the angle denominator stays positive; a negative z is
        // treated as 1.
        val az = (s.z ?: 1024).toDouble().coerceAtLeast(1.0)
        // ±1200 maps to the ring edge. For example, ax = 600 gives dx = 0.5, so the bubble sits
        // halfway out; 1500 is clamped to the edge.
        val dx = (ax / 1200.0).coerceIn(-1.0, 1.0)
        val dy = (ay / 1200.0).coerceIn(-1.0, 1.0)
        dot.translationX = (maxOffset * dx).toFloat()
        dot.translationY = (maxOffset * dy).toFloat()
        // Tilt per axis against z; ax = 1024 with az = 1024 gives +45.0°.
        val xd = Math.toDegrees(atan2(ax, az))
        val yd = Math.toDegrees(atan2(ay, az))
        angleRead.text = "X 轴 %+.1f°   Y 轴 %+.1f°".format(Locale.US, xd, yd)
        // Flat means both horizontal components are under 120 in magnitude, independent of the
        // bubble's pixel position.
        val flat = abs(ax) < 120 && abs(ay) < 120
        statRead.text = if (flat) "已调平" else "倾斜中…"
        statRead.setTextColor(ctx.themeColor(
            if (flat) com.google.android.material.R.attr.colorPrimary
            else com.google.android.material.R.attr.colorOnSurfaceVariant,
        ))
        // The tone plays once on entering the flat zone; leaving it re-arms the tone for the next
        // time.
        if (flat && !leveled) { leveled = true; sendLine(Protocol.tone(1046, 120)) }
        if (!flat) leveled = false
    }

    val poller = SensorPoller(250L)
    poller.onSnapshot = { s ->
        runOnUiThread { render(s) }
    }
    showFeatureDialog(root, title = "水平仪", onShow = { poller.start() }, onDismiss = { poller.stop() })
}

// ── 按钮监视器 ───────────────────────────────────
internal fun MainActivity.openButtonMonitor() {
    if (!requireConnected()) return
    val ctx: MainActivity = this
    // Reference time for the log timestamps and the start of press counting.
    val t0 = System.currentTimeMillis()
    // Null start means the first snapshot always differs, so the initial state of A and B is
    // logged once. A press is counted only when the new state is pressed.
    var prevA: Boolean? = null
    var prevB: Boolean? = null
    var countA = 0
    var countB = 0
    val logLines = ArrayDeque<String>(24)

    val root = M3Kit.dialogRoot(ctx)
    val cards = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }

    // 向 cards 添加一张按键卡片，返回刷新该卡片状态的函数
    fun keyCard(title: String): (Boolean, Int) -> Unit {
        val card = featureCard(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        }
        val tvState = labelText(ctx, "松开").topMargin(ctx, 6)
        val tvCount = labelText(ctx, "0 次").apply { textSize = 12f }.topMargin(ctx, 2)
        val inner = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(M3Kit.dp(ctx, 16), M3Kit.dp(ctx, 12), M3Kit.dp(ctx, 16), M3Kit.dp(ctx, 12))
        }
        inner.addView(labelText(ctx, title, bold = true)); inner.addView(tvState); inner.addView(tvCount)
        card.addView(inner)
        cards.addView(card)
        return { pressed: Boolean, count: Int ->
            tvState.text = if (pressed) "按下" else "松开"
            tvState.setTextColor(ctx.themeColor(
                if (pressed) com.google.android.material.R.attr.colorPrimary
                else com.google.android.material.R.attr.colorOnSurfaceVariant,
            ))
            tvCount.text = "$count 次"
        }
    }

    val refreshA = keyCard("按钮 A")
    val refreshB = keyCard("按钮 B")
    // 两张卡片之间留出间距
    (cards.getChildAt(1)?.layoutParams as? LinearLayout.LayoutParams)?.marginStart = M3Kit.dp(ctx, 12)

    val tvLog = TextView(ctx).apply {
        textSize = 13f
        typeface = Typeface.MONOSPACE
        setTextIsSelectable(true)
        setPadding(0, M3Kit.dp(ctx, 12), 0, 0)
        text = "（在开发板上按 A / B，这里实时显示）"
    }
    val tvHint = hintText(ctx, "按下计数从打开本页起算；日志保留最近 24 条。")
    root.addView(cards)
    root.addView(tvLog)
    root.addView(tvHint)

    // Elapsed time as minutes:seconds.centiseconds; for example, 75 430 ms gives 01:15.43.
    fun stamp(): String {
        val ms = System.currentTimeMillis() - t0
        return "%02d:%02d.%02d".format(Locale.US, ms / 60000, (ms / 1000) % 60, (ms / 10) % 100)
    }
    // Drops the oldest lines beyond 24, then redraws the whole log from the deque.
    fun pushLog(line: String) {
        logLines.addLast(line)
        while (logLines.size > 24) logLines.removeFirst()
        tvLog.text = logLines.joinToString("\n")
    }

    fun render(s: SensorSnapshot) {
        // Logs and counts only on state changes. The card refresh below runs on every poll, so
        // held buttons keep showing as pressed.
        if (s.a != prevA) {
            prevA = s.a
            if (s.a) countA++
            pushLog("${stamp()}  A ${if (s.a) "按下" else "松开"}")
        }
        if (s.b != prevB) {
            prevB = s.b
            if (s.b) countB++
            pushLog("${stamp()}  B ${if (s.b) "按下" else "松开"}")
        }
        refreshA(s.a, countA)
        refreshB(s.b, countB)
    }

    val poller = SensorPoller(150L)
    poller.onSnapshot = { s ->
        runOnUiThread { render(s) }
    }
    showFeatureDialog(root, title = "按钮监视器", onShow = { poller.start() }, onDismiss = { poller.stop() })
}

// ── 传感器记录仪 ──────────────────────────────────
internal fun MainActivity.openSensorLogger() {
    val ctx: MainActivity = this
    // Each sample pairs milliseconds since recording began with the snapshot. Polling runs while
    // the dialog is open, but samples are stored only while recording is true.
    val samples = mutableListOf<Pair<Long, SensorSnapshot>>()
    var recording = false
    var t0 = 0L
    // The CSV most recently written on stop; export shares this file.
    var lastFile: File? = null

    val root = M3Kit.dialogRoot(ctx)
    val tvValues = TextView(ctx).apply {
        textSize = 13f; typeface = Typeface.MONOSPACE
        text = "未开始记录"
    }
    val tvInfo = labelText(ctx, "采样 0 条 · 时长 00:00").topMargin(ctx, 8)
    val btnStartStop = MaterialButton(ctx).apply { text = "开始记录" }
    val btnExport = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
        text = "导出 CSV"; isEnabled = false
    }
    val btnClear = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
        text = "清空数据"
    }
    val row = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(btnStartStop)
        addView(btnExport, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = M3Kit.dp(ctx, 10) })
        addView(btnClear, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = M3Kit.dp(ctx, 10) })
    }
    val tvHint = hintText(ctx, "按固定间隔采样 READ 全量字段（按键 / 温度 / 光线 / 加速度 / 朝向 / 手势），停止后可导出 CSV，用 Excel / WPS 直接打开画图。适合课堂实验与数据作业。")
    root.addView(tvValues); root.addView(tvInfo); root.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = M3Kit.dp(ctx, 12) }); root.addView(tvHint)

    fun refreshInfo() {
        // Duration counts only while recording, so after stopping the line shows 00:00 alongside
        // the sample count.
        val dur = if (recording) System.currentTimeMillis() - t0 else 0L
        tvInfo.text = "采样 %d 条 · 时长 %02d:%02d".format(Locale.US, samples.size, dur / 60000, (dur / 1000) % 60)
    }

    fun render(s: SensorSnapshot) {
        if (recording) samples += (System.currentTimeMillis() - t0) to s
        // Live readout shown whether or not recording; absent fields appear as "-".
        tvValues.text = "A:${if (s.a) 1 else 0} B:${if (s.b) 1 else 0} " +
            "T:${s.t ?: "-"} L:${s.l ?: "-"} " +
            "X:${s.x ?: "-"} Y:${s.y ?: "-"} Z:${s.z ?: "-"} " +
            "C:${s.c ?: "-"} G:${s.g ?: "-"}"
        refreshInfo()
    }

    val poller = SensorPoller(1000L)
    poller.onSnapshot = { s ->
        runOnUiThread { render(s) }
    }

    btnStartStop.setOnClickListener {
        // Stopping writes all samples as CSV into cacheDir/packaged under a time-stamped name, and
        // export is enabled only if there were samples.
        if (recording) {
            recording = false
            btnStartStop.text = "开始记录"
            btnExport.isEnabled = samples.isNotEmpty()
            if (samples.isNotEmpty()) {
                val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
                val dir = File(ctx.cacheDir, "packaged").apply { mkdirs() }
                val f = File(dir, CsvLogger.fileName(stamp))
                // A write failure leaves lastFile pointing to the previous successful file and
                // reports the error message in a snack.
                runCatching { f.writeText(CsvLogger.toCsv(samples)) }
                    .onSuccess { lastFile = f }
                    .onFailure { featureSnack("保存失败：${it.message}") }
            }
        } else {
            // Unlike the other openers, this dialog opens without a connection; the check runs
            // only when recording starts.
            if (!ctx.requireConnected()) return@setOnClickListener
            // Each new recording discards earlier samples and resets the elapsed-time base.
            samples.clear(); recording = true; t0 = System.currentTimeMillis()
            btnStartStop.text = "停止并保存"
            btnExport.isEnabled = false
            featureSnack("开始记录传感器数据")
        }
        refreshInfo()
    }

    btnExport.setOnClickListener {
        val f = lastFile ?: return@setOnClickListener
        // The authority must match a FileProvider declared for this package, and cacheDir/packaged
        // must be among its shared paths, or this call throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, f.name)
            // Lets the chosen app read the content URI without having storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // If no app handles the share, the failure is caught and reported in a snack.
        runCatching { ctx.startActivity(Intent.createChooser(intent, "导出传感器数据")) }
            .onFailure { featureSnack("没有可处理 CSV 的应用") }
    }

    btnClear.setOnClickListener {
        // Stops any recording and empties samples; lastFile is kept, but export stays disabled
        // until the next stop.
        samples.clear(); recording = false
        btnStartStop.text = "开始记录"
        btnExport.isEnabled = false
        refreshInfo()
        featureSnack("已清空本轮数据")
    }

    showFeatureDialog(root, title = "传感器记录仪", onShow = { poller.start() }, onDismiss = { poller.stop() })
}

// ── LED 矩阵编辑 ──────────────────────────────────
internal fun buildMatrixEditor(grid: GridLayout, matrix: Array<BooleanArray>, onToggle: (x: Int, y: Int) -> Unit) {
    val ctx = grid.context
    grid.removeAllViews()
    grid.columnCount = 5; grid.rowCount = 5
    val cell = ctx.resources.getDimensionPixelSize(R.dimen.led_cell)
    val margin = ctx.resources.getDimensionPixelSize(R.dimen.led_cell_margin)
    val offColor = ctx.themeColor(com.google.android.material.R.attr.colorSurfaceVariant)
    val strokeColor = ctx.themeColor(com.google.android.material.R.attr.colorOutlineVariant)
    for (y in 0 until 5) for (x in 0 until 5) {
        val dot = View(ctx).apply {
            // This tag is the key setMatrixCell uses to find the cell later, so both sides must
            // keep the same "dot_x_y" format.
            tag = "dot_${x}_$y"
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (matrix[y][x]) LED_ON_COLOR else offColor)
                setStroke(M3Kit.dp(ctx, 1), strokeColor)
            }
        }
        grid.addView(FrameLayout(ctx).apply {
            layoutParams = GridLayout.LayoutParams().apply {
                width = cell; height = cell; setMargins(margin, margin, margin, margin)
            }
            addView(dot)
            // Clicks only report coordinates. The cell's colour changes only when setMatrixCell is
            // called or the grid is rebuilt.
            setOnClickListener { onToggle(x, y) }
        })
    }
}

/**
 * Recolours one cell in place. It silently does nothing if no view has the tag or its background
 * is not a GradientDrawable.
 */
internal fun setMatrixCell(grid: GridLayout, x: Int, y: Int, on: Boolean) {
    val dot = grid.findViewWithTag<View>("dot_${x}_$y") ?: return
    val bg = dot.background as? GradientDrawable ?: return
    bg.setColor(
        if (on) LED_ON_COLOR
        else grid.context.themeColor(com.google.android.material.R.attr.colorSurfaceVariant),
    )
}

/**
 * Posts action after ms milliseconds. crossinline is needed because the inlined lambda is wrapped
 * in another lambda passed to postDelayed, where non-local returns are not allowed.
 */
internal inline fun Handler.postDelay(ms: Long, crossinline action: () -> Unit) {
    postDelayed({ action() }, ms)
}
