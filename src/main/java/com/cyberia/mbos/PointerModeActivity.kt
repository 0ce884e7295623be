/*
 * Screen for a system-wide virtual pointer. It sends the user to accessibility settings, starts or
 * stops PointerService as a foreground service, and sends a centre calibration. It also writes
 * feel and button settings to Prefs as each control changes. A listener registered with
 * ConnectionHub in onCreate and removed in onDestroy keeps the connected flag current and feeds
 * "MOUSE:" lines into a live readout on the UI thread. The status views read that flag and
 * PointerService.isRunning(), so they are redrawn on create, start, resume and every state
 * callback, and a stale-firmware warning is checked once on entry.
 */
package com.cyberia.mbos

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.databinding.ActivityPointerBinding
import com.cyberia.mbos.ui.M3Kit
import com.cyberia.mbos.ui.Protocol
import com.cyberia.mbos.util.AutoReconnect
import com.cyberia.mbos.util.Prefs

/**
 * 指针模式页面：系统级虚拟鼠标（无障碍手势 API）。
 *
 * 流程：
 *  1. "启用无障碍"→ 未启用时跳系统设置；
 *  2. "启动/停止指针服务"→ 启停 PointerService 前台服务；
 *  3. "发送中心校准"→ 向设备发送校准指令并让无障碍服务复位指针；
 *  4. 手感与按键调节实时写回偏好设置；
 *  5. 进入页面时校验固件版本，低于 4.0.0 时弹出提示。
 */
class PointerModeActivity : BaseActivity() {

    private lateinit var binding: ActivityPointerBinding

    /**
     * Mirrors the last ConnState.connected from the listener, seeded from
     * ConnectionHub.isConnected() in onCreate; renderStatus and renderDropGuard read this copy
     * instead of asking the hub.
     */
    private var connected = false

    /**
     * Last values decoded from a MOUSE line; renderLive is the only writer and the only reader.
     */
    private var lastDx = 0
    private var lastDy = 0
    private var lastBtnA = false
    private var lastBtnB = false
    /**
     * Set only when the warning snackbar is actually shown, so a later call within the same
     * activity instance does nothing.
     */
    private var fwWarned = false

    private val listener = object : MicrobitConnection.Listener {
        // runOnUiThread keeps the flag update and both renders on the UI thread whatever thread
        // delivers the state.
        override fun onState(state: ConnState) = runOnUiThread {
            connected = state.connected
            renderStatus()
            renderRunState()
        }
        override fun onData(data: String) {
            // Filtering happens before posting, so non-pointer lines cost no UI-thread work.
            if (!data.startsWith("MOUSE:")) return
            runOnUiThread { renderLive(data) }
        }
    }

    // 手势类型：(显示名, 配置值)
    private val actionPairs = listOf("单击" to "tap", "双击" to "double", "拖动切换" to "drag")
    /**
     * Display label first, stored value second; spinner positions index these lists, and stored
     * values are matched against the second element.
     */
    private val curvePairs  = listOf("线性" to "linear", "指数" to "exp")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPointerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        M3Kit.applyPressFeedback(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnEnableService.setOnClickListener {
            if (PointerAccessibilityService.isEnabled(this)) {
                Snackbar.make(binding.root, R.string.pointer_service_on, Snackbar.LENGTH_SHORT).show()
            } else {
                PointerAccessibilityService.openSettings(this)
            }
        }

        binding.btnCalibrate.setOnClickListener { calibrate() }
        binding.btnToggleRun.setOnClickListener { toggleRun() }

        // 灵敏度滑栏：恢复吸附值并绑定变更
        val initSens = Prefs.getPointerSensitivity(this)
        // Stored sensitivity is snapped and written back only if snapping changed it, so the
        // slider and Prefs start on the same value.
        val snapped  = Prefs.snapSensitivity(initSens)
        if (snapped != initSens) Prefs.setPointerSensitivity(this, snapped)
        binding.sliderSensitivity.value = snapped
        binding.tvSensitivity.text = "%.1f×".format(snapped)
        binding.sliderSensitivity.addOnChangeListener { _, v, _ ->
            Prefs.setPointerSensitivity(this, v)
            // The label is re-read from Prefs instead of formatting v, so it shows what
            // setPointerSensitivity actually stored.
            binding.tvSensitivity.text = "%.1f×".format(Prefs.getPointerSensitivity(this))
        }

        setupSpinners()
        setupSwitches()
        setupSliders()
        binding.btnReconnectNow.setOnClickListener { reconnectNow() }
        binding.btnResetSens.setOnClickListener { confirmResetFeel() }

        // Registered before connected is seeded, and removed in onDestroy so the hub stops calling
        // into this activity.
        ConnectionHub.addListener(listener)
        connected = ConnectionHub.isConnected()
        renderStatus()
        renderRunState()
        // Re-applies the spinner, switch and slider state from Prefs after the setup calls above.
        renderAdvanced()

        warnIfFirmwareStale()
    }

    /**
     * Service running state can change while the activity is hidden, so the run state is redrawn
     * on every start.
     */
    override fun onStart() {
        super.onStart()
        renderRunState()
    }

    /**
     * Also refreshes the accessibility status, which may have changed while the user was in system
     * settings.
     */
    override fun onResume() {
        super.onResume()
        renderStatus()
        renderRunState()
    }

    override fun onDestroy() {
        ConnectionHub.removeListener(listener)
        super.onDestroy()
    }

    /**
     * Order matters: a running service is stopped whatever the connection state. Starting requires
     * the accessibility service first, which opens settings and returns if it is off, and then a
     * live connection. renderRunState reads isRunning() immediately after each call.
     */
    private fun toggleRun() {
        if (PointerService.isRunning()) {
            stopService(Intent(this, PointerService::class.java))
            renderRunState()
            return
        }
        if (!PointerAccessibilityService.isEnabled(this)) {
            PointerAccessibilityService.openSettings(this)
            return
        }
        if (!ConnectionHub.isConnected()) {
            Snackbar.make(binding.root, R.string.pointer_not_connected, Snackbar.LENGTH_SHORT).show()
            return
        }
        ContextCompat.startForegroundService(this, Intent(this, PointerService::class.java))
        renderRunState()
    }

    private fun setupSpinners() {
        bindSpinner(binding.spinnerBtnA, actionPairs, Prefs.getPointerBtnA(this)) {
            Prefs.setPointerBtnA(this, actionPairs[it].second)
        }
        bindSpinner(binding.spinnerBtnB, actionPairs, Prefs.getPointerBtnB(this)) {
            Prefs.setPointerBtnB(this, actionPairs[it].second)
        }
        bindSpinner(binding.spinnerCurve, curvePairs, Prefs.getPointerCurve(this)) {
            Prefs.setPointerCurve(this, curvePairs[it].second)
        }
    }

    /**
     * The pairs list drives both the shown labels and the initial selection; onPick gets the
     * picked position, which callers map back to a stored value with pairs[pos].second.
     */
    private fun bindSpinner(
        spinner: Spinner, pairs: List<Pair<String, String>>,
        currentKey: String, onPick: (Int) -> Unit,
    ) {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, pairs.map { it.first })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // Example: currentKey "double" gives index 1 in actionPairs and selects the double-click
        // label; an unknown key gives -1 and falls back to position 0.
        val sel = pairs.indexOfFirst { it.second == currentKey }
        spinner.setSelection(if (sel < 0) 0 else sel)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) = onPick(pos)
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Each switch writes its new state to Prefs on every toggle; there is no separate save step.
     */
    private fun setupSwitches() {
        binding.switchScroll.isChecked = Prefs.isPointerScrollMode(this)
        binding.switchScroll.setOnCheckedChangeListener { _, on -> Prefs.setPointerScrollMode(this, on) }
        binding.switchAutorecenter.isChecked = Prefs.isPointerAutoRecenter(this)
        binding.switchAutorecenter.setOnCheckedChangeListener { _, on -> Prefs.setPointerAutoRecenter(this, on) }
    }

    /**
     * Each slider is set from Prefs, its label drawn, then every change is written to Prefs and
     * the label redrawn.
     */
    private fun setupSliders() {
        // 死区
        val dz = Prefs.getPointerDeadzone(this)
        binding.sliderDeadzone.value = dz
        renderDeadzone(dz)
        binding.sliderDeadzone.addOnChangeListener { _, v, _ ->
            Prefs.setPointerDeadzone(this, v)
            renderDeadzone(v)
        }
        // 平滑
        val sm = Prefs.getPointerSmoothing(this)
        binding.sliderSmooth.value = sm
        renderSmooth(sm)
        binding.sliderSmooth.addOnChangeListener { _, v, _ ->
            Prefs.setPointerSmoothing(this, v)
            renderSmooth(v)
        }
    }

    private fun renderDeadzone(v: Float) {
        // Zero or below shows the "off" text; otherwise the value is truncated, so 3.7 is shown as
        // 3.
        binding.tvDeadzone.text = if (v <= 0f) getString(R.string.pointer_deadzone_off)
            else getString(R.string.pointer_deadzone_on, v.toInt())
    }

    private fun renderSmooth(v: Float) {
        binding.tvSmooth.text = getString(R.string.pointer_smoothing_val, v)
    }

    /**
     * Used on create and after a reset. Setting values here can fire the change listeners above,
     * which write the same values back to Prefs.
     */
    private fun renderAdvanced() {
        val btnAIndex = actionPairs.indexOfFirst { it.second == Prefs.getPointerBtnA(this) }
        binding.spinnerBtnA.setSelection(if (btnAIndex < 0) 0 else btnAIndex)
        val btnBIndex = actionPairs.indexOfFirst { it.second == Prefs.getPointerBtnB(this) }
        binding.spinnerBtnB.setSelection(if (btnBIndex < 0) 0 else btnBIndex)
        val curveIndex = curvePairs.indexOfFirst { it.second == Prefs.getPointerCurve(this) }
        binding.spinnerCurve.setSelection(if (curveIndex < 0) 0 else curveIndex)
        binding.switchScroll.isChecked = Prefs.isPointerScrollMode(this)
        binding.switchAutorecenter.isChecked = Prefs.isPointerAutoRecenter(this)
        binding.sliderDeadzone.value = Prefs.getPointerDeadzone(this)
        binding.sliderSmooth.value = Prefs.getPointerSmoothing(this)
        // Labels come from the sliders' current values rather than a second Prefs read.
        renderDeadzone(binding.sliderDeadzone.value)
        renderSmooth(binding.sliderSmooth.value)
    }

    private fun renderStatus() {
        val serviceEnabled = PointerAccessibilityService.isEnabled(this)
        binding.btnEnableService.text = getString(if (serviceEnabled) R.string.pointer_service_on else R.string.pointer_btn_enable)
        binding.btnEnableService.isEnabled = !serviceEnabled
        binding.tvConnState.text = buildString {
            // The connected line includes ConnectionHub.type() uppercased.
            append(if (connected) getString(R.string.pointer_conn_ok, ConnectionHub.type().uppercase())
                   else getString(R.string.pointer_not_connected))
            append("\n")
            append(if (serviceEnabled) getString(R.string.pointer_service_running) else getString(R.string.pointer_need_service))
        }
        // Both renderStatus and renderRunState end here, so the drop-guard text follows either
        // kind of change.
        renderDropGuard()
    }

    /**
     * 掉线保护状态：
     *   - PointerService 没运行 → 提示服务未运行
     *   - PointerService 运行中 + connected=true → 一切正常
     *   - PointerService 运行中 + connected=false → 展示自动重连的当前状态
     */
    private fun renderDropGuard() {
        // Three cases: service not running; running and connected; running but disconnected, which
        // shows the auto-reconnect status text.
        val running = PointerService.isRunning()
        binding.tvDropGuard.text = when {
            !running -> "指针服务未运行（启动常驻指针后这里会显示连接保护状态）"
            connected -> "✓ 连接正常，指针数据流持续中"
            else -> {
                val s = AutoReconnect.status()
                "⚠ 指针服务运行中，但连接已断开\n${s.humanText()}\n可点「立即重连」，或等待自动重连。"
            }
        }
    }

    private fun reconnectNow() {
        if (ConnectionHub.isConnected()) {
            Snackbar.make(binding.root, "当前已连接", Snackbar.LENGTH_SHORT).show()
            return
        }
        // Pending auto-reconnect is cancelled before the manual attempt, which reuses the
        // preferred connection type and this screen's listener.
        AutoReconnect.cancel()         // 取消自动重连，改为立即手动连接
        ConnectionHub.connect(Prefs.getConnType(this), this, listener)
        Snackbar.make(binding.root, "正在重连…", Snackbar.LENGTH_SHORT).show()
    }


    /**
     * 复位灵敏度 / 死区 / 平滑 / 曲线到默认（不动按键映射与滚动模式）。
     */
    private fun confirmResetFeel() {
        // Resets sensitivity, deadzone, smoothing and curve only; button mappings, scroll mode and
        // auto-recenter are left as they are.
        MaterialAlertDialogBuilder(this)
            .setTitle("复位手感参数")
            .setMessage("将灵敏度复位为 1.0×、死区 0、平滑 0、曲线改为线性。按键映射与滚动模式保持不变。")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("复位") { _, _ ->
                Prefs.setPointerSensitivity(this, Prefs.snapSensitivity(Prefs.SENS_DEFAULT))
                // Deadzone 0 makes renderDeadzone show the "off" text.
                Prefs.setPointerDeadzone(this, 0f)
                Prefs.setPointerSmoothing(this, 0f)
                Prefs.setPointerCurve(this, "linear")
                // Set before renderAdvanced so the sensitivity label updates through the slider
                // listener while renderAdvanced redraws the other controls.
                binding.sliderSensitivity.value = Prefs.getPointerSensitivity(this)   // 监听器随之刷新标签
                renderAdvanced()
                Snackbar.make(binding.root, "已复位为默认手感", Snackbar.LENGTH_SHORT).show()
            }
            .show()
    }

    private fun renderRunState() {
        // Unlike renderStatus, the hint line asks ConnectionHub directly instead of using the
        // connected field.
        val running = PointerService.isRunning()
        binding.btnToggleRun.setText(if (running) R.string.pointer_stop else R.string.pointer_start)
        binding.tvRunState.text = buildString {
            append(getString(if (running) R.string.pointer_run_on else R.string.pointer_run_idle))
            if (running) {
                append("\n")
                append(getString(
                    if (ConnectionHub.isConnected()) R.string.pointer_run_hint_connected
                    else R.string.pointer_run_hint_disconnected))
            }
        }
        renderDropGuard()
    }

    private fun renderLive(data: String) {
        // Example: "MOUSE:12,-3,1,0" splits into four fields, giving dx 12, dy -3, A pressed and B
        // released. Fewer than four fields drops the line, extra fields are ignored, and a field
        // that is not a plain integer reads as 0.
        val payload = data.removePrefix("MOUSE:").trim()
        val parts = payload.split(",")
        if (parts.size < 4) return
        lastDx   = parts[0].toIntOrNull() ?: 0
        lastDy   = parts[1].toIntOrNull() ?: 0
        lastBtnA = parts[2].trim() == "1"
        lastBtnB = parts[3].trim() == "1"
        // With no current accessibility service instance, the comparison is false and the finger
        // shows as lifted.
        val finger = PointerAccessibilityService.current()?.isFingerDown() == true
        binding.tvLive.text = buildString {
            append("增量 X：$lastDx   增量 Y：$lastDy\n")
            append("按钮 A：${if (lastBtnA) "按下" else "松开"}\n")
            append("按钮 B：${if (lastBtnB) "按下" else "松开"}\n")
            append("系统手指：${if (finger) "按下" else "抬起"}")
        }
    }

    /**
     * When disconnected, only the snackbar is shown and nothing is sent. Otherwise the calibration
     * command goes to the device and the on-screen pointer is recentered if the accessibility
     * service instance exists.
     */
    private fun calibrate() {
        if (!ConnectionHub.isConnected()) {
            Snackbar.make(binding.root, R.string.pointer_not_connected, Snackbar.LENGTH_SHORT).show()
            return
        }
        ConnectionHub.send(Protocol.mouseCal())
        PointerAccessibilityService.current()?.recenter()

        Snackbar.make(binding.root, R.string.pointer_cal_done, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Returns quietly when already warned, when no firmware version is stored, or when the stored
     * version is not older than 4.0.0 per Protocol.isOlder.
     */
    private fun warnIfFirmwareStale() {
        if (fwWarned) return
        val known = Prefs.getKnownFirmwareVersion(this) ?: return
        if (!Protocol.isOlder(known, "4.0.0")) return
        fwWarned = true
        Snackbar.make(
            binding.root,
            getString(R.string.pointer_fw_stale, known, "4.0.0"),
            Snackbar.LENGTH_LONG,
        ).show()
    }
}
