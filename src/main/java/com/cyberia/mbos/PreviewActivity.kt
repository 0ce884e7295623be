/*
 * Shows a live device-info and sensor panel: each poll sends the info and read commands through
 * ConnectionHub, and the replies from the listener are parsed by handleData into the ordered info
 * map, which render rebuilds into rows. Polling runs on a main-looper Handler. pollTask
 * reschedules itself every configured interval and also arms noResponseCheck, and the two share
 * lastReqAt, the earliest unanswered request time, which every parsed reply clears. Lifecycle and
 * connection changes start or stop polling. Parsed read replies also feed a capped sample list
 * that exportCsv writes out and shares, and a stored snapshot can be compared on demand.
 */
package com.cyberia.mbos

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.databinding.ActivityPreviewBinding
import com.cyberia.mbos.databinding.ItemInfoRowBinding
import com.cyberia.mbos.ui.CsvLogger
import com.cyberia.mbos.ui.Gestures
import com.cyberia.mbos.ui.M3Kit
import com.cyberia.mbos.ui.Protocol
import com.cyberia.mbos.ui.SensorSnapshot
import com.cyberia.mbos.ui.StabilityFeatures
import com.cyberia.mbos.ui.Transitions
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.ThemeManager
import com.cyberia.mbos.util.UpdateChecker
import com.cyberia.mbos.util.themeColor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 实时读取页：发 info 拿设备信息，发 read 拿当前传感器。
// 「实时」开关控制是否按设定间隔轮询。
class PreviewActivity : BaseActivity() {

    private lateinit var binding: ActivityPreviewBinding
    /**
     * Main-looper handler, so pollTask and noResponseCheck run on the UI thread and can touch
     * views directly; stopPolling removes both callbacks from it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Mirrors the realtime switch; it starts true, so polling begins as soon as a connection is
     * seen without any toggle event.
     */
    private var realtimeOn = true

    /**
     * Insertion-ordered label-to-value map. render draws rows in this order and snapshotText
     * flattens it the same way, so the order is what both the screen and stored snapshots show.
     */
    private val info = linkedMapOf(
        "" to "-",
        "" to UpdateChecker.currentVersionName(),
        "" to "-",
        "" to "-",
        "" to "-",
        "" to "-",
        "" to "-",
        "" to "-",
        "" to "-",
        "" to "-",
        "" to "-"
    )

    /**
     * Time of the earliest unanswered request, or 0 when nothing is outstanding; set by pollTask
     * and refresh, cleared by every parsed reply and on disconnect.
     */
    private var lastReqAt = 0L

    // 整轮无响应提示：lastReqAt 一直非 0（INFO/READ 响应都会置 0 刷新状态）
    // 说明间隔+1.6s 内没收到任何一行，就转成「无响应」，而不是静默停转圈。
    private val noResponseCheck = Runnable {
        // Example: with a 1000 ms read interval the check fires 2600 ms after the poll, and it
        // reports no response only if lastReqAt is still at least that old.
        val wait = ThemeManager.readIntervalMs(this) + 1600
        if (realtimeOn && ConnectionHub.isConnected() &&
            lastReqAt != 0L && System.currentTimeMillis() - lastReqAt >= wait) {
            binding.tvHint.text = getString(R.string.preview_no_response)
            setRefreshing(false)
        }
    }

    /**
     * Both callbacks are forwarded through runOnUiThread, so state and data handling always run on
     * the main thread alongside the handler tasks.
     */
    private val listener = object : MicrobitConnection.Listener {
        override fun onState(state: ConnState) = runOnUiThread { onConnState(state) }
        override fun onData(data: String) = runOnUiThread { handleData(data) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        M3Kit.applyPressFeedback(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.action_refresh) { refresh(); true } else false
        }

        binding.swRealtime.setOnCheckedChangeListener { _, on ->
            realtimeOn = on
            if (on) startPolling() else stopPolling()
        }

        // 快照对比：与上一张对比（首次只记录本机并提示），含本机留存
        binding.btnSnapshotCompare.setOnClickListener { compareSnapshot() }
        // 采样导出：把轮询样本写成 CSV 并走系统分享
        binding.btnExportCsv.setOnClickListener { exportCsv() }

        ConnectionHub.addListener(listener)
        // Registers first, then applies the current state, so an existing connection is reflected
        // immediately; onConnState reads only the connected flag of this ConnState.
        onConnState(ConnState(ConnectionHub.isConnected(), ""))

        render()
    }

    override fun onResume() {
        super.onResume()
        if (realtimeOn && ConnectionHub.isConnected()) startPolling()
    }

    override fun onPause() {
        super.onPause()
        stopPolling()
        setRefreshing(false)   // transient spinner: don’t let a backgrounded/killed poll leave it spinning
    }

    override fun onDestroy() {
        super.onDestroy()
        stopPolling()
        // Pairs with addListener in onCreate, so the hub stops calling into this activity once it
        // is destroyed.
        ConnectionHub.removeListener(listener)
    }

    private fun startPolling() {
        // Removing first keeps a single pollTask chain: a connect event and onResume can both call
        // this, and a second post would double the send rate.
        stopPolling()
        handler.post(pollTask)
    }

    private fun stopPolling() {
        handler.removeCallbacks(pollTask)
        handler.removeCallbacks(noResponseCheck)
    }

    private val pollTask = object : Runnable {
        override fun run() {
            // Returning without rescheduling ends the chain; it restarts only through
            // startPolling, from onResume, the switch or a connect event.
            if (!realtimeOn || !ConnectionHub.isConnected()) return
            // 上一轮未答时保留最早未答请求的时刻，否则每轮重置会让「无响应」永远等不到
            if (lastReqAt == 0L) lastReqAt = System.currentTimeMillis()
            setRefreshing(true)
            ConnectionHub.send(Protocol.info())
            ConnectionHub.send(Protocol.read())
            val interval = ThemeManager.readIntervalMs(this@PreviewActivity)
            // 间隔+1.6s 内没收到任何响应即转「无响应」
            handler.postDelayed(noResponseCheck, 1600 + interval)
            handler.postDelayed(this, interval)
        }
    }

    private fun refresh() {
        // 先清掉旧值，再重新拉一遍
        listOf("", "", "", "", "", "", "", "", "").forEach { info[it] = "" }
        render()
        if (ConnectionHub.isConnected()) {
            // Unlike pollTask, a manual refresh always overwrites lastReqAt, which restarts the
            // no-response clock from now.
            lastReqAt = System.currentTimeMillis()
            setRefreshing(true)
            ConnectionHub.send(Protocol.info())
            ConnectionHub.send(Protocol.read())
        }
    }

    // 刷新转圈的唯一写点，经 Transitions 淡入淡出
    private fun setRefreshing(on: Boolean) = Transitions.crossFade(binding.pbRefresh, on)

    private fun onConnState(state: ConnState) {
        val connected = state.connected
        val type = ConnectionHub.current?.type
        // Only the matched connection types produce a label; any other type, or no current
        // connection, gives null and falls through to the plain connected text.
        val connText = when (type) {
            "usb" -> ""
            "" -> ""
            else -> null
        }
        binding.tvPreviewState.text = if (connected && connText != null) {
            "micro:bit V2 · $connText${""}"
        } else if (connected) {
            ""
        } else {
            ""
        }
        binding.tvPreviewState.setTextColor(themeColor(
            if (connected) com.google.android.material.R.attr.colorPrimary
            else com.google.android.material.R.attr.colorOnSurfaceVariant))

        if (connected) {
            // Connecting sends an immediate one-off request and, when realtime is on, starts the
            // polling chain, whose first run sends again right away because pollTask is posted
            // without delay.
            refresh()
            if (realtimeOn) startPolling()
        } else {
            stopPolling()
            // Every value goes back to "-", then the version entry is restored because it comes
            // from the app, not from the device.
            info.keys.forEach { info[it] = "-" }
            info[""] = UpdateChecker.currentVersionName()
            // Clearing this keeps a later reconnect from reporting no response against a request
            // sent on the old connection.
            lastReqAt = 0L
            setRefreshing(false)
            binding.tvHint.text = getString(R.string.preview_hint)
            render()
        }
    }

    private fun handleData(data: String) {
        // INFO: 响应 -> 固件 | MicroPython
        if (data.startsWith("INFO:")) {
            // Example: "INFO:a | MicroPython 1.2" splits to ["a", "MicroPython 1.2"], and the
            // MicroPython part yields "1.2" after the prefix is removed and the rest trimmed.
            val parts = data.removePrefix("INFO:").split("|").map { it.trim() }
            val fw = parts.firstOrNull { it.startsWith("") }?.removePrefix("")
            val mp = parts.firstOrNull { it.startsWith("MicroPython") }?.removePrefix("MicroPython")?.trim()
            // Firmware takes precedence, with the MicroPython version appended when present; a
            // MicroPython-only reply still shows its version, and a reply with neither gives the
            // fallback text.
            info[""] = when {
                !fw.isNullOrBlank() -> buildString {
                    append("" + fw)
                    if (!mp.isNullOrBlank()) append("（MicroPython $mp${""}")
                }
                !mp.isNullOrBlank() -> "MicroPython $mp${""}"
                else -> ""
            }
            lastReqAt = 0L; setRefreshing(false); binding.tvHint.text = getString(R.string.preview_hint)
            render(); return
        }
        // READ 响应：键值对
        if (data.contains("") && data.contains("")) {
            // Pieces without a separator are dropped, and limit = 2 keeps any later separator
            // inside the value; for a repeated key, toMap keeps the last value.
            val f = data.split(*charArrayOf()).mapNotNull {
                val kv = it.split(*charArrayOf(), limit = 2); if (kv.size == 2) kv[0] to kv[1] else null
            }.toMap()
            // Missing fields show "-" rather than failing, so a partial reply still updates the
            // rows it carries.
            info[""] = (f[""] ?: "-") + ""
            info[""] = f[""] ?: "-"
            info[""] = f[""] ?: "-"
            info[""] = f[""] ?: "-"
            info[""] = f[""] ?: "-"
            info[""] = (f[""] ?: "-") + ""
            info[""] = Gestures.label(f[""])
            info[""] = if (f[""] == "1") "" else ""
            info[""] = if (f[""] == "1") "" else ""
            // 记录采样，供导出 CSV 用
            recordSample(SensorSnapshot(
                f[""] == "1",
                f[""] == "1",
                f[""]?.toDoubleOrNull(),
                f[""]?.toIntOrNull(),
                f[""]?.toIntOrNull(),
                f[""]?.toIntOrNull(),
                f[""]?.toIntOrNull(),
                f[""]?.toIntOrNull(),
                f[""]
            ))
            // A sample is recorded for every parsed read reply, including those from a manual
            // refresh while realtime is off; numeric fields that fail to parse are stored as null.
            lastReqAt = 0L; setRefreshing(false)
            binding.tvHint.text = getString(R.string.preview_hint)
            render()
        }
    }

    private fun render() {
        // Rows are rebuilt from scratch on every call. A divider one density-scaled pixel high, at
        // least 1 px, goes between rows but not after the last one. Example: density 2.75 gives 2
        // px.
        binding.infoList.removeAllViews()
        val density = resources.displayMetrics.density
        val entries = info.entries.toList()
        entries.forEachIndexed { i, e ->
            val row = ItemInfoRowBinding.inflate(layoutInflater, binding.infoList, false)
            row.tvLabel.text = e.key; row.tvValue.text = e.value
            binding.infoList.addView(row.root)
            if (i < entries.size - 1) {   // 行间细分隔线
                binding.infoList.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, density.toInt().coerceAtLeast(1))
                    setBackgroundColor(themeColor(
                        com.google.android.material.R.attr.colorOutlineVariant))
                })
            }
        }
    }

    // 快照对比：按键扁平成「标签 = 值」文本
    private fun snapshotText(): String =
        info.entries.joinToString("\n") { "${it.key} = ${it.value}" }

    private fun compareSnapshot() {
        val now = snapshotText()
        val last = Prefs.getPreviewLastSnapshot(this)
        // The new snapshot is saved before the dialog shows, so each tap compares against the
        // previous tap and then becomes the baseline for the next one.
        Prefs.setPreviewLastSnapshot(this, now)
        val body = if (last.isNullOrBlank()) {
            "（这是本机第一次快照，已留存；再次点击即可与本次对比）\n\n$now"
        } else {
            val diff = StabilityFeatures.SnapshotDiff.diff(last, now)
            // A blank diff means no line changed; the dialog then shows the full current snapshot
            // instead of an empty body.
            if (diff.isBlank()) "两次快照完全一致，没有读数发生变化。\n\n$now" else diff
        }
        val tv = TextView(this).apply {
            // Monospace, selectable text keeps the line-by-line diff aligned and copyable; the
            // positive button copies the same body.
            text = body; textSize = 12f; typeface = Typeface.MONOSPACE
            setTextIsSelectable(true); setPadding(24, 16, 24, 16)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("")
            .setView(ScrollView(this).apply { addView(tv) })
            .setNegativeButton("", null)
            .setPositiveButton("") { _, _ ->
                StabilityFeatures.copyText(this, body)
            }
            .show()
    }

    // 采样环（见 recordSample），供导出 CSV
    private val samples = mutableListOf<Pair<Long, SensorSnapshot>>()
    /**
     * Set by the first sample, so exported times are milliseconds since that sample, not
     * wall-clock times; it is never reset, so samples after a reconnect continue the same
     * timeline.
     */
    private var sampleBaseAt = 0L

    private fun recordSample(s: SensorSnapshot) {
        if (sampleBaseAt == 0L) sampleBaseAt = System.currentTimeMillis()
        samples.add((System.currentTimeMillis() - sampleBaseAt) to s)
        // Drops the oldest samples first; at a 1000 ms interval, 600 samples cover about ten
        // minutes.
        while (samples.size > 600) samples.removeAt(0)   // 封顶 600 条
    }

    private fun exportCsv() {
        if (samples.isEmpty()) {
            Toast.makeText(this, "暂无采样（保持实时读取一会儿再来）", Toast.LENGTH_SHORT).show()
            return
        }
        val stamp = SimpleDateFormat("", Locale.US).format(Date())
        // Writes under the app-specific external files directory, which needs no storage
        // permission; mkdirs is harmless if the folder already exists.
        val dir = File(getExternalFilesDir(null), "exports").apply { mkdirs() }
        val file = File(dir, CsvLogger.fileName(stamp))
        // runCatching turns any write exception into a false result, so a failure shows a toast
        // instead of crashing, and sharing happens only after a successful write.
        val ok = runCatching { file.writeText(CsvLogger.toCsv(samples)) }.isSuccess
        if (ok) {
            Toast.makeText(this, "" + samples.size + "", Toast.LENGTH_SHORT).show()
            StabilityFeatures.shareFile(this, file)
        } else {
            Toast.makeText(this, "导出失败（存储不可写？）", Toast.LENGTH_SHORT).show()
        }
    }
}
