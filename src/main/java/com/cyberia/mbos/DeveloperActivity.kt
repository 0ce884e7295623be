/*
 * A developer screen for a board connection: it shows connection details, sends protocol frames,
 * keeps a rolling log, and drives simulator, diagnostic and update tools. In onCreate it registers
 * one listener with ConnectionHub, and onDestroy removes it; the listener updates the shared
 * connected flag and appends to logLines. Other actions update that flag too: the refresh button,
 * simulateState, and any incoming state. renderConn, renderInfo and dispatch all read it. The
 * overlay-permission flow stores a one-shot pendingOverlayAction, which overlayPermLauncher runs
 * once the user returns from system settings.
 */
package com.cyberia.mbos

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.ble.SimulatorConnection
import com.cyberia.mbos.databinding.ActivityDevBinding
import com.cyberia.mbos.ui.FirmwareScript
import com.cyberia.mbos.ui.Protocol

/**
 * 开发者调试页。
 * 集合：连接信息、板载指令发送、日志、模拟/诊断、开发者工具。
 */
class DeveloperActivity : BaseActivity() {

    /**
     * Assigned first thing in onCreate; every click handler and render method reads it, so none of
     * them may run before that assignment.
     */
    private lateinit var binding: ActivityDevBinding
    /**
     * Local copy of the connection state. dispatch uses it to choose between sending and
     * preview-only. simulateState can set it to true with no real link behind it.
     */
    private var connected = false

    // 悬浮窗权限授予后要执行的动作（为空时默认启动模拟器悬浮窗）
    private var pendingOverlayAction: (() -> Unit)? = null
    /**
     * Rolling log, capped at 200 entries by log(). The clear button empties it, and copyLog joins
     * it for the clipboard.
     */
    private val logLines = ArrayDeque<String>()

    /** 爱心图案 5×5（true=亮） */
    private val heart = arrayOf(
        booleanArrayOf(false, true, false, true, false),
        booleanArrayOf(true, true, true, true, true),
        booleanArrayOf(true, true, true, true, true),
        booleanArrayOf(false, true, true, true, false),
        booleanArrayOf(false, false, true, false, false)
    )

    /**
     * Hub callbacks are wrapped in runOnUiThread before they touch views. The same object is also
     * passed to connectSimulator, so the simulator reports through this path.
     */
    private val listener = object : MicrobitConnection.Listener {
        override fun onState(state: ConnState) = runOnUiThread {
            // The flag is set before rendering because renderConn builds its text from it.
            connected = state.connected
            renderConn()
            renderSimulatorStatus()
            log("${if (state.connected) "" else state.message}")
        }
        // Each incoming data line, including lines from injectMock, ends up in the log.
        override fun onData(data: String) = runOnUiThread { log("$data") }
    }

    // 悬浮窗权限回跳：已授权则执行挂起的动作，否则启动模拟器悬浮窗
    private val overlayPermLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) {
        // The pending action is read and cleared first, so it runs at most once, even if the
        // permission screen is opened again later.
        val action = pendingOverlayAction
        pendingOverlayAction = null
        // The activity result itself is ignored; the permission is re-checked directly with
        // canDrawOverlays.
        if (Settings.canDrawOverlays(this)) {
            // A null action means the request came from toggleSimulatorOverlay, which sets no
            // pending action, so the simulator overlay service starts by default.
            if (action != null) action() else startService(Intent(this, SimulatorService::class.java))
        } else Snackbar.make(binding.root, R.string.dev_simulator_perm, Snackbar.LENGTH_LONG).show()
        // Both indicators are refreshed because either overlay service may have just started.
        renderSimulatorStatus()
        renderDebugConsoleSwitch()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDevBinding.inflate(layoutInflater)
        setContentView(binding.root)
        com.cyberia.mbos.ui.M3Kit.applyPressFeedback(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // The listener is registered before the current state is read, so the flag starts from the
        // hub's real state instead of waiting for the next callback.
        ConnectionHub.addListener(listener)
        connected = ConnectionHub.isConnected()

        // renderInfo and renderConn must run after the flag is set, because both read it.
        renderInfo()
        renderConn()
        buildCommandButtons()
        buildGameButtons()

        // 诊断
        binding.btnCopyDiag.setOnClickListener { copyDiag() }
        binding.btnViewCrash.setOnClickListener { showCrashLog() }
        // Manual resync: re-reads the hub state and redraws both text views without waiting for a
        // callback.
        binding.btnRefreshConn.setOnClickListener { connected = ConnectionHub.isConnected(); renderConn(); renderInfo() }
        binding.btnListUsb.setOnClickListener { listUsb() }
        binding.btnListBle.setOnClickListener { listBle() }
        binding.btnOpenGuide.setOnClickListener { startActivity(Intent(this, GuideActivity::class.java)) }

        // 板载指令
        binding.btnSend.setOnClickListener { sendRaw() }
        // Clearing puts the placeholder text back instead of leaving the log view blank.
        binding.btnClearLog.setOnClickListener { logLines.clear(); binding.tvLog.setText(R.string.dev_log_empty) }
        binding.btnCopyLog.setOnClickListener { copyLog() }

        // 模拟单片机
        binding.btnInject.setOnClickListener { injectMock(binding.etMock.text.toString().trim()) }
        // Pushes a canned INFO reply through the hub as if the board had sent it. The bare variant
        // below leaves out the MB-OS segment, to test how replies without it are handled.
        binding.btnInjectInfo.setOnClickListener { injectMock("INFO:MicroPython 2.1.1|MB-OS v4.0.0|micro:bit V2") }
        // 只回 INFO + MicroPython 版本（不含 MB-OS）
        binding.btnInjectInfoBare.setOnClickListener { injectMock("INFO:MicroPython 2.1.1|micro:bit V2") }
        binding.btnViewFirmware.setOnClickListener { showCode("", FirmwareScript.script) }

        // 开发者工具
        binding.btnDebugUpdate.setOnClickListener { runUpdateCheck() }
        // The picker is refreshed here and again in onResume, so it shows the stored channel after
        // returning from elsewhere.
        binding.channelPicker.refresh()
        binding.channelPicker.onChannelChanged = {
            // 渠道变了：清掉上一次检查结果并重新检查
            binding.tvUpdateResult.text = "-"
            runUpdateCheck()
        }
        binding.btnSelfCheck.setOnClickListener { protocolSelfCheck() }
        binding.btnSimConnect.setOnClickListener { simulateState(true) }
        binding.btnSimDisconnect.setOnClickListener { simulateState(false) }
        binding.btnSimOverlay.setOnClickListener { toggleSimulatorOverlay() }
        binding.btnSimConnectReal.setOnClickListener { connectSimulator() }
        binding.btnSimDisconnectReal.setOnClickListener {
            // Only a simulator connection is dropped here; a BLE or USB link is left untouched.
            if (ConnectionHub.current is SimulatorConnection) ConnectionHub.disconnect()
            renderSimulatorStatus()
        }
        renderSimulatorStatus()

        // 跳转
        binding.btnOpenConsole.setOnClickListener { startActivity(Intent(this, MainActivity::class.java)) }
        binding.btnOpenPreview.setOnClickListener { startActivity(Intent(this, PreviewActivity::class.java)) }
        binding.btnOpenCustomFlash.setOnClickListener { startActivity(Intent(this, CustomFlashActivity::class.java)) }
        binding.btnOpenAbout.setOnClickListener { startActivity(Intent(this, AboutActivity::class.java)) }

        // 开发者测试工具
        binding.cardDevTestTools.visibility = View.VISIBLE
        binding.btnOpenDevTools.setOnClickListener { startActivity(Intent(this, com.cyberia.mbos.dev.DevToolsActivity::class.java)) }

        // 固件资源核验
        binding.btnListAssets.setOnClickListener { listAssets() }

        // 重置首次启动
        binding.btnResetFirstLaunch.setOnClickListener {
            com.cyberia.mbos.util.Prefs.resetFirstLaunch(this)
            Snackbar.make(binding.root, R.string.dev_reset_first_done, Snackbar.LENGTH_LONG).show()
        }
        binding.btnClearUpdateCache.setOnClickListener {
            com.cyberia.mbos.util.Prefs.clearUpdateCache(this)
            Snackbar.make(binding.root, R.string.dev_clear_update_done, Snackbar.LENGTH_SHORT).show()
        }

        // 退出开发者模式
        binding.btnDisableDev.setOnClickListener {
            com.cyberia.mbos.util.Prefs.setDevMode(this, false)
            Snackbar.make(binding.root, R.string.dev_closed, Snackbar.LENGTH_SHORT).show()
            finish()
        }

        // 同步调试控制台 / 抓包 / ANR 看门狗的开关状态
        runCatching {
            binding.swDebugConsole.isChecked = DebugConsoleService.isRunning()
            binding.swPacketCapture.isChecked = com.cyberia.mbos.util.Prefs.isPacketCapture(this)
            binding.swAnrWatchdog.isChecked = com.cyberia.mbos.util.Prefs.isAnrWatchdog(this)
        }.onFailure { com.cyberia.mbos.util.AppLog.e("Developer", "", it) }
        // Turning the switch on goes through the permission check; turning it off stops the
        // console service directly.
        binding.swDebugConsole.setOnCheckedChangeListener { _, on ->
            if (on) openDebugConsoleWithPermission() else DebugConsoleService.stop(this)
        }
        binding.swPacketCapture.setOnCheckedChangeListener { _, on ->
            com.cyberia.mbos.util.Prefs.setPacketCapture(this, on)
            Snackbar.make(binding.root, if (on) "抓包已开启（悬浮窗「抓包」页签查看）" else "", Snackbar.LENGTH_SHORT).show()
        }
        // The preference is saved and the watchdog is started or stopped at once, so the change
        // needs no restart.
        binding.swAnrWatchdog.setOnCheckedChangeListener { _, on ->
            com.cyberia.mbos.util.Prefs.setAnrWatchdog(this, on)
            if (on) com.cyberia.mbos.util.AnrWatchdog.start(this) else com.cyberia.mbos.util.AnrWatchdog.stop()
            Snackbar.make(binding.root, if (on) "ANR 看门狗已开启" else "ANR 看门狗已关闭", Snackbar.LENGTH_SHORT).show()
        }

        // 稳定性演练工具
        binding.btnDropDrill.setOnClickListener { com.cyberia.mbos.ui.StabilityFeatures.showDropDrill(this) }
        binding.btnForceCrash.setOnClickListener { confirmForceCrash() }
        // The forced-crash button is shown only in debug builds.
        binding.btnForceCrash.visibility = if (!BuildConfig.DEBUG) View.GONE else View.VISIBLE
        binding.btnBuildInfo.setOnClickListener { com.cyberia.mbos.ui.StabilityFeatures.showBuildInfo(this) }
    }

    /** 打开调试控制台；没有悬浮窗权限时先引导授权，授权后再启动。 */
    private fun openDebugConsoleWithPermission() {
        // Without overlay permission, the start call is stored for overlayPermLauncher and the
        // switch is redrawn from the service state, which is still off. Turning the switch back
        // off this way also fires its listener, which calls DebugConsoleService.stop.
        if (!Settings.canDrawOverlays(this)) {
            pendingOverlayAction = { DebugConsoleService.start(this) }
            Snackbar.make(binding.root, R.string.dev_simulator_perm, Snackbar.LENGTH_LONG)
                .setAction(R.string.dev_simulator_overlay_open) {
                    overlayPermLauncher.launch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                }.show()
            renderDebugConsoleSwitch()
            return
        }
        // 开关已是 ON；此刻服务的 onCreate 还没跑，isRunning() 仍为 false，不能据此回显
        DebugConsoleService.start(this)
    }

    /**
     * Mirrors the switch from the service's running state; any exception from the view or the
     * service query is swallowed.
     */
    private fun renderDebugConsoleSwitch() {
        runCatching { binding.swDebugConsole.isChecked = DebugConsoleService.isRunning() }
    }

    /** 延迟 1.5 秒抛出未捕获异常，用于演练崩溃兜底（按钮仅 debug 包显示）。 */
    private fun confirmForceCrash() {
        // Confirmation dialog. On accept, it logs the event, shows a snackbar, then posts the
        // throw 1500 ms later to the main looper.
        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("")
            .setMessage("将在 1.5 秒后抛出未捕获异常，用于演练「崩溃后自动回引导页 + 崩溃日志 + 一键反馈」。确定继续？")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("") { _, _ ->
                com.cyberia.mbos.util.AppLog.e("Developer", "强制崩溃（开发者演练）")
                Snackbar.make(binding.root, "", Snackbar.LENGTH_SHORT).show()
                // 延迟到主线程抛出未捕获异常
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    // The throw runs inside the posted Runnable, outside any try block, so it
                    // reaches the main thread's uncaught-exception handler.
                    throw RuntimeException("Developer 强制崩溃（开发者演练）")
                }, 1500)
            }.show()
    }

    /**
     * Unregistering keeps the hub from calling into a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        ConnectionHub.removeListener(listener)
    }

    /**
     * Overlay services, permissions and the stored channel may have changed while this screen was
     * in the background, so all three are redrawn.
     */
    override fun onResume() {
        super.onResume()
        renderSimulatorStatus()
        renderDebugConsoleSwitch()
        binding.channelPicker.refresh()
    }

    // ============ 连接信息 ============
    @SuppressLint("SetTextI18n")
    private fun renderInfo() {
        // Builds the multi-line info block. The firmware line is fixed text, and the note inside
        // it says the actual on-board version comes from the INFO reply.
        val versionName = com.cyberia.mbos.util.UpdateChecker.currentVersionName()
        val versionCode = com.cyberia.mbos.util.UpdateChecker.currentVersionCode()
        val firmware = "MB-OS v4.0.0（板载 MicroPython 版本以 INFO 回读为准）"
        binding.tvInfo.text =
            "$versionName (code $versionCode)\n" +
                "固件版本：$firmware\n" +
                "$packageName\n" +
                "${if (connected) "" else ""}${connTypeText()}\n" +
                "开发者模式：${if (com.cyberia.mbos.util.Prefs.isDevMode(this)) "" else ""}"
    }

    /**
     * Maps the hub's type key to a label; any other key, or none, shows a dash.
     */
    private fun connTypeText(): String = when (ConnectionHub.type()) {
        "ble" -> ""
        "sim" -> ""
        "usb" -> ""
        else -> "-"
    }

    @SuppressLint("SetTextI18n")
    private fun renderConn() {
        binding.tvConn.text = "${if (connected) "" else ""}${connTypeText()}"
    }

    // ============ 板载指令 ============
    private data class CmdButton(val label: String, val build: () -> String)

    /**
     * One outlined button per entry. build() runs at click time, so each tap creates a fresh frame
     * from Protocol. This is called only from onCreate; calling it again would add a duplicate set
     * of buttons.
     */
    private fun buildCommandButtons() {
        val cmds = listOf(
            CmdButton("SCROLL 滚动文字「你好」") { Protocol.scroll("你好") },
            CmdButton("SHOW 图案「爱心」") { Protocol.show(heart) },
            CmdButton("NUMBER 数字 2026") { Protocol.number(2026) },
            CmdButton("") { Protocol.tone(440, 500) },
            CmdButton("") { Protocol.clear() },
            CmdButton("BRIGHT 亮度 5") { Protocol.brightness(5) },
            CmdButton("PLOT 点亮 (2,2)") { Protocol.plot(2, 2, true) },
            CmdButton("") { Protocol.compass() },
            CmdButton("") { Protocol.read() },
            CmdButton("") { Protocol.melody("") },
            CmdButton("") { Protocol.info() }
        )
        for (cmd in cmds) {
            // Passing materialButtonOutlinedStyle as the default style attribute gives the
            // outlined look without an XML layout.
            val btn = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = cmd.label; textSize = 13f
                // topMargin is in raw pixels, not dp.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 6 }
                setOnClickListener { dispatch(cmd.build()) }
            }
            binding.containerCommands.addView(btn)
        }
    }

    /**
     * Blank input is ignored; other text is wrapped by Protocol.custom before dispatch.
     */
    private fun sendRaw() {
        val line = binding.etCmd.text.toString()
        if (line.isBlank()) return
        dispatch(Protocol.custom(line))
    }

    /**
     * The raw frame, with its trailing terminator, is what gets sent. Only the trimmed copy is
     * logged and shown. For example, a frame ending in a newline is displayed without it.
     */
    private fun dispatch(line: String) {
        val clean = line.trimEnd()
        // Short-circuit: when the flag is false, send is never called. If the flag is true but
        // send returns false, the frame falls back to preview only.
        if (connected && ConnectionHub.send(line)) {
            log("$clean")
            Snackbar.make(binding.root, getString(R.string.dev_sent, clean), Snackbar.LENGTH_SHORT).show()
        } else {
            log("$clean")
            Snackbar.make(binding.root, getString(R.string.dev_preview, clean), Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Appends, then drops the oldest entries until at most 200 remain; the 201st line pushes out
     * the first. The whole text view is rebuilt from the deque on every call.
     */
    private fun log(line: String) {
        logLines.addLast(line)
        while (logLines.size > 200) logLines.removeFirst()
        binding.tvLog.text = logLines.joinToString("\n")
    }

    /** 开发者自检：遍历所有协议指令，核对帧是否以 \n 结尾、非空。 */
    private fun protocolSelfCheck() {
        // Builds one sample frame for each of the 12 commands, including a custom line, and checks
        // each frame's shape without sending it.
        val cmds = listOf(
            "SCROLL" to Protocol.scroll(""),
            "SHOW" to Protocol.show(heart),
            "PLOT" to Protocol.plot(2, 2, true),
            "TONE" to Protocol.tone(440, 500),
            "NUMBER" to Protocol.number(2026),
            "BRIGHT" to Protocol.brightness(5),
            "MELODY" to Protocol.melody(""),
            "COMPASS" to Protocol.compass(),
            "CLEAR" to Protocol.clear(),
            "READ" to Protocol.read(),
            "INFO" to Protocol.info(),
            "custom" to Protocol.custom("SCROLL:hello")
        )
        var ok = 0
        for ((name, line) in cmds) {
            // A frame passes when it ends in a newline and has content before it. For example, a
            // two-character frame like "X\n" passes, while a bare newline or a frame with no
            // newline fails.
            val pass = line.length > 1 && line.endsWith("\n") && line != "\n"
            if (pass) ok++
            log("$name${line.trimEnd()} ${if (pass) "" else ""}")
        }
        // The summary line and the snackbar both report the passed count against the total of 12.
        log("${ok} / ${cmds.size}")
        Snackbar.make(binding.root, getString(R.string.dev_selfcheck_done, ok, cmds.size), Snackbar.LENGTH_SHORT).show()
    }

    // ============ 模拟单片机 ============
    private fun simulateState(on: Boolean) {
        // The fake state goes out through the hub, so every registered listener, including this
        // one, receives it. The flag is also set directly. After this, dispatch will try
        // ConnectionHub.send even though no real link exists.
        ConnectionHub.debugEmitState(on, if (on) "" else "")
        connected = on
        renderConn(); renderInfo()
        val s = ""
        log(if (on) "" else "")
        Snackbar.make(binding.root, getString(R.string.dev_sim_done, if (!on) "" else s), Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Acts as a toggle: if the overlay is running it is stopped. Otherwise it starts only once the
     * permission is present. Without permission, the user is sent to settings with no pending
     * action, so the launcher's default start applies.
     */
    private fun toggleSimulatorOverlay() {
        if (SimulatorService.isRunning()) {
            stopService(Intent(this, SimulatorService::class.java))
            renderSimulatorStatus()
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            Snackbar.make(binding.root, R.string.dev_simulator_perm, Snackbar.LENGTH_LONG)
                .setAction(R.string.dev_simulator_overlay_open) {
                    overlayPermLauncher.launch(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName")
                        )
                    )
                }
                .show()
            return
        }
        startService(Intent(this, SimulatorService::class.java))
        renderSimulatorStatus()
    }

    /**
     * Refuses to connect while any connection is active and shows the yield message instead of
     * replacing the link.
     */
    private fun connectSimulator() {
        if (ConnectionHub.isConnected()) {
            Snackbar.make(binding.root, R.string.dev_simulator_yield, Snackbar.LENGTH_SHORT).show()
            return
        }
        ConnectionHub.connectSimulator(this, listener)
        renderSimulatorStatus()
    }

    /**
     * Three cases, checked in order: the simulator is the connected link; some other link is
     * connected; or nothing is connected.
     */
    private fun renderSimulatorStatus() {
        val simStatus = when {
            ConnectionHub.current is SimulatorConnection && ConnectionHub.isConnected() -> getString(R.string.dev_simulator_connected)
            ConnectionHub.isConnected() -> getString(R.string.dev_simulator_yield)
            else -> getString(R.string.dev_simulator_idle)
        }
        // The overlay state sets both the status text and the toggle button label, so the button
        // always offers the opposite action.
        val overlayStatus = if (SimulatorService.isRunning()) {
            getString(R.string.dev_simulator_on)
        } else {
            getString(R.string.dev_simulator_off)
        }
        binding.tvSimulatorStatus.text = getString(
            R.string.dev_simulator_status,
            overlayStatus,
            simStatus
        )
        binding.btnSimOverlay.text = getString(
            if (SimulatorService.isRunning()) {
                R.string.dev_simulator_overlay_close
            } else {
                R.string.dev_simulator_overlay_open
            }
        )
    }

    /**
     * Input from the text field arrives trimmed, so whitespace-only input is ignored as well.
     * Injected lines reach the listener's onData and therefore the log.
     */
    private fun injectMock(line: String) {
        if (line.isEmpty()) return
        ConnectionHub.debugEmitData(line)
        Snackbar.make(binding.root, getString(R.string.dev_mock_injected, line), Snackbar.LENGTH_SHORT).show()
    }

    // ============ 列连接/有线/无线 ============
    @SuppressLint("MissingPermission")
    private fun listUsb() {
        // Any exception is turned into its message and shown in the dialog. A device whose vendor
        // ID is 0x0d28 gets an extra marker.
        val msg = runCatching {
            val usb = getSystemService(UsbManager::class.java)
            // A null manager or a null device list both fall back to an empty collection, which
            // produces the no-device message.
            val devs = usb?.deviceList?.values.orEmpty()
            if (devs.isEmpty()) "未检测到 USB 设备（请用 OTG 线连接 micro:bit）"
            else devs.joinToString("\n") {
                "VID=${Integer.toHexString(it.vendorId)} PID=${Integer.toHexString(it.productId)}" +
                    (if (it.vendorId == 0x0d28) "  ← 像 micro:bit（有线可用）" else "")
            }
        }.getOrElse { "${it.message}" }
        dialog("", msg)
    }

    @SuppressLint("MissingPermission")
    private fun listBle() {
        // Lists only devices already bonded in system Bluetooth; nothing is scanned. Each name
        // lookup is wrapped on its own, so one failing lookup still leaves that device's address
        // line.
        val msg = runCatching {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val devs = adapter?.bondedDevices?.toList().orEmpty()
            if (devs.isEmpty()) "系统蓝牙里没有已配对设备"
            else devs.joinToString("\n") { d -> "${runCatching { d.name }.getOrNull() ?: ""}\n  ${d.address}" }
        }.getOrElse { "${it.message}" }
        dialog("已配对蓝牙设备", msg)
    }

    // ============ 预设游戏脚本查看 ============
    private fun buildGameButtons() {
        // One button per preset game; clicking it opens the game's code in the shared code viewer.
        for (game in com.cyberia.mbos.ui.MicrobitGames.presets) {
            val btn = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = getString(R.string.dev_view_game, game.name); textSize = 13f
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 6 }
                setOnClickListener { showCode(game.name, game.code) }
            }
            binding.containerGames.addView(btn)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showCode(title: String, code: String) {
        // Monospaced, selectable text inside a ScrollView keeps long scripts readable. The
        // positive button copies the full code under the given title.
        val tv = TextView(this).apply {
            text = code; textSize = 12f; typeface = android.graphics.Typeface.MONOSPACE
            setTextIsSelectable(true); setPadding(24, 16, 24, 16)
        }
        val sv = ScrollView(this).apply { addView(tv) }
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setView(sv)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.dev_copy_code) { _, _ ->
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText(title, code))
                Snackbar.make(binding.root, R.string.dev_code_copied, Snackbar.LENGTH_SHORT).show()
            }.show()
    }

    // 应用内更新自检中（防重入）
    private var updateChecking = false

    // ============ 开发者工具：真实检查更新 ============
    @SuppressLint("SetTextI18n")
    private fun runUpdateCheck() {
        // Guard against overlapping checks; the update button is also disabled until the callback
        // runs.
        if (updateChecking) return
        updateChecking = true
        binding.btnDebugUpdate.isEnabled = false
        binding.tvUpdateResult.text = getString(R.string.dev_update_running)
        // 长任务用转圈，提示「正在干活」
        com.cyberia.mbos.ui.Transitions.crossFade(binding.pbDebugUpdate, true)
        // The channel is captured so the callback can tell whether the user switched channels
        // while the check was running.
        val channel = com.cyberia.mbos.util.Prefs.getChannel(this)
        com.cyberia.mbos.util.UpdateChecker.check(channel) { info ->
            if (isDestroyed) return@check
            // The guard is cleared before the channel comparison so that the restarting
            // runUpdateCheck call gets past it. On that path, the button stays disabled and the
            // spinner stays visible.
            updateChecking = false
            // The channel changed while this check ran: check the new one instead.
            if (channel != com.cyberia.mbos.util.Prefs.getChannel(this)) { runUpdateCheck(); return@check }
            binding.btnDebugUpdate.isEnabled = true
            com.cyberia.mbos.ui.Transitions.crossFade(binding.pbDebugUpdate, false)
            // An error takes precedence over all other fields. Otherwise, the local version,
            // remote version, availability, date, page and notes are listed one per line.
            binding.tvUpdateResult.text = when {
                info.error != null -> "${info.error}"
                else -> buildString {
                    appendLine("${if (info.channel == "preview") "" else ""}")
                    appendLine("${com.cyberia.mbos.util.UpdateChecker.currentVersionName()} " +
                        "(code ${com.cyberia.mbos.util.UpdateChecker.currentVersionCode()})")
                    appendLine("${info.remoteVersionName} (code ${info.remoteVersionCode})")
                    appendLine("${if (info.available) "" else ""}")
                    appendLine("${info.publishedAt}")
                    appendLine("${info.pageUrl}")
                    append("${info.notes}")
                }
            }
        }
    }

    // ============ 崩溃日志查看 ============
    @SuppressLint("SetTextI18n")
    private fun showCrashLog() {
        // A null or blank crash log shows a snackbar and opens no dialog.
        val log = com.cyberia.mbos.util.CrashLog.readLastCrash(this)
        if (log.isNullOrBlank()) {
            Snackbar.make(binding.root, R.string.dev_crash_none, Snackbar.LENGTH_LONG).show()
            return
        }
        val tv = TextView(this).apply {
            text = log; textSize = 11f; typeface = android.graphics.Typeface.MONOSPACE
            setTextIsSelectable(true); setPadding(24, 16, 24, 16)
        }
        val sv = ScrollView(this).apply { addView(tv) }
        // The neutral button copies the log. The positive button marks the crash as seen before
        // handing off to LogMailer.sendByEmail.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dev_crash_title)
            .setView(sv)
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.dev_crash_copy) { _, _ ->
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("示例应用 崩溃日志", log))
                Snackbar.make(binding.root, R.string.dev_crash_copied, Snackbar.LENGTH_SHORT).show()
            }
            .setPositiveButton("") { _, _ ->
                com.cyberia.mbos.util.CrashLog.markSeen(this)
                // 标记已读后通过邮件发送日志
                com.cyberia.mbos.util.LogMailer.sendByEmail(this)
            }
            .show()
    }

    // ============ 实时调试日志 ============
    private fun copyLog() {
        // An empty log copies the placeholder text instead of nothing.
        val text = if (logLines.isEmpty()) getString(R.string.dev_log_empty) else logLines.joinToString("\n")
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("示例应用 调试日志", text))
        Snackbar.make(binding.root, R.string.dev_log_copied, Snackbar.LENGTH_SHORT).show()
    }

    // ============ 打包资源核验（assets/firmware） ============
    @SuppressLint("SetTextI18n")
    private fun listAssets() {
        val msg = runCatching {
            // Asset names are sorted. Each size is available() divided by 1024 with integer
            // division, so a 1500-byte file shows 1, and a file that fails to open shows 0.
            val names = assets.list("firmware")?.sorted().orEmpty()
            if (names.isEmpty()) "assets/firmware 为空"
            else names.joinToString("\n") {
                "$it${runCatching { assets.open("firmware/$it").use { s -> s.available() / 1024 } }.getOrDefault(0)}"
            }
        }.getOrElse { "${it.message}" }
        dialog("", msg)
    }

    /**
     * Copies whatever the two text views show right now, so the result reflects the last render,
     * not a fresh hub query.
     */
    private fun copyDiag() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("", "${binding.tvInfo.text}\n\n${binding.tvConn.text}"))
        Snackbar.make(binding.root, R.string.dev_diag_copied, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Shared message dialog with a single OK button; used by the USB, Bluetooth and asset
     * listings.
     */
    private fun dialog(title: String, msg: String) {
        MaterialAlertDialogBuilder(this).setTitle(title).setMessage(msg)
            .setPositiveButton(android.R.string.ok, null).show()
    }
}
