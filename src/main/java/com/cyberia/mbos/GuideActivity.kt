/*
 * Runs the connection guide: the user picks USB or Bluetooth (saved in Prefs), then connects by
 * type or by picking a bonded device. One listener on ConnectionHub renders the link state, asks
 * the board for its info whenever a connected state arrives, and parses the reply into board,
 * which drives the firmware card and the version line. An update check runs on every full start
 * and reveals the update card only when a newer version exists. When opened as the launcher entry
 * after the first run, it skips all of this, and enterConsole records the launch, opens
 * MainActivity and finishes this activity.
 */
package com.cyberia.mbos

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.cyberia.mbos.ble.BleConnection
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.databinding.ActivityGuideBinding
import com.cyberia.mbos.ui.BoardInfo
import com.cyberia.mbos.ui.FirmwareScript
import com.cyberia.mbos.ui.M3Kit
import com.cyberia.mbos.ui.Protocol
import com.cyberia.mbos.ui.StabilityFeatures
import com.cyberia.mbos.ui.Transitions
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.UpdateChecker
import com.cyberia.mbos.util.UpdateDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

/**
 * 引导页（启动入口）：选择连接方式并连接开发板、检查板上固件、检查应用更新，
 * 再进入控制台。首次启动后直接进入控制台（开发者页可重置）。
 */
class GuideActivity : BaseActivity() {

    private lateinit var binding: ActivityGuideBinding
    /**
     * Null until an info reply parses; read by the firmware card, the version line and the extras
     * passed to the stability tools screen.
     */
    private var board: BoardInfo? = null
    /**
     * Set only when a check reports an available update; until then the update button does
     * nothing.
     */
    private var update: UpdateChecker.Info? = null

    /**
     * The same object is registered with ConnectionHub, passed to the connect calls, and removed
     * in onDestroy.
     */
    private val listener = object : MicrobitConnection.Listener {
        override fun onData(data: String) {
            // Lines that do not parse as info are ignored; board and the views are changed only
            // inside runOnUiThread.
            val info = Protocol.parseInfo(data) ?: return
            runOnUiThread { board = info; renderFirmware(); renderVersion() }
        }

        override fun onState(state: ConnState) = runOnUiThread {
            renderConn(state.connected, state.message)
            // Each connected state sends a fresh info request, which first shows the loading text
            // on the version line.
            if (state.connected) sendInfo()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a launcher start after the first run skips the guide; it returns before binding is
        // inflated and before the listener is registered.
        if (!Prefs.isFirstLaunch(this) && intent.action == Intent.ACTION_MAIN) {
            enterConsole()
            return
        }
        binding = ActivityGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)
        M3Kit.applyPressFeedback(binding.root)

        // The saved type selects the chip, and any type other than usb shows Bluetooth; a change
        // writes back, with an empty selection stored as ble.
        binding.chipGroup.check(if (Prefs.getConnType(this) == "usb") R.id.chipUsb else R.id.chipBle)
        binding.chipGroup.setOnCheckedStateChangeListener { _, ids ->
            Prefs.setConnType(this, if (ids.firstOrNull() == R.id.chipUsb) "usb" else "ble")
        }
        binding.btnConnect.setOnClickListener { connect() }
        binding.btnPickBonded.setOnClickListener { pickBonded() }
        binding.cardFlash.setOnClickListener { startActivity(Intent(this, CustomFlashActivity::class.java)) }
        binding.btnFlash.setOnClickListener { startActivity(Intent(this, CustomFlashActivity::class.java)) }
        binding.btnExportFw.setOnClickListener { exportFirmware() }
        binding.btnUpdate.setOnClickListener { update?.let { UpdateDialog.show(this, it) } }
        binding.cardStabilityTools.setOnClickListener {
            startActivity(Intent(this, StabilityToolsActivity::class.java)
                .putExtra(StabilityToolsActivity.EXTRA_MBOS, board?.mbos)
                .putExtra(StabilityToolsActivity.EXTRA_MPY, board?.micropython))
        }
        binding.btnDev.setOnClickListener { startActivity(Intent(this, DeveloperActivity::class.java)) }
        binding.btnDevConsole.setOnClickListener {
            if (StabilityFeatures.isDebugConsoleOn(this)) StabilityFeatures.closeDebugConsole(this)
            else StabilityFeatures.openDebugConsole(this)
        }
        binding.btnEnter.setOnClickListener { enterConsole() }

        binding.cardOffline.visibility = if (StabilityFeatures.isNetworkAvailable(this)) View.GONE else View.VISIBLE
        // Hidden until the update check callback reports an available update.
        binding.cardUpdate.visibility = View.GONE
        // Renders the hub's current state with an empty message, which leaves the hint text
        // unchanged.
        renderConn(ConnectionHub.isConnected(), "")
        renderFirmware()
        renderVersion()
        ConnectionHub.addListener(listener)
        // The isDestroyed check drops results that arrive after the activity is gone.
        UpdateChecker.check(Prefs.getChannel(this)) { info ->
            if (isDestroyed || !info.available) return@check
            update = info
            binding.tvUpdateDesc.text = getString(R.string.update_desc, info.remoteVersionName)
            binding.cardUpdate.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        ConnectionHub.removeListener(listener)
        super.onDestroy()
    }

    private fun enterConsole() {
        Prefs.markLaunched(this)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun connect() {
        val type = Prefs.getConnType(this)
        // Only non-USB types need Bluetooth permissions; when they are missing the request is made
        // and this call returns without connecting.
        if (type != "usb" && !hasBlePermission()) {
            binding.tvConnHint.setText(R.string.guide_need_bluetooth)
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), REQ_BLE)
            return
        }
        renderConnecting()
        ConnectionHub.connect(type, this, listener)
    }

    private fun pickBonded() {
        if (!hasBlePermission()) {
            binding.tvConnHint.setText(R.string.guide_need_bluetooth)
            return
        }
        // Any failure while listing bonded devices is treated as an empty list.
        val devices = runCatching { BleConnection.bondedDevices(this) }.getOrDefault(emptyList())
        if (devices.isEmpty()) {
            binding.tvConnHint.setText(R.string.guide_please_connect)
            return
        }
        // Each label is the name and address, with ? for a null name, or the address alone if
        // reading the name throws; labels keep the order of devices, so the picked index maps
        // straight back.
        val names = devices.map { runCatching { "${it.name ?: "?"}  ${it.address}" }.getOrDefault(it.address) }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.guide_pick_bonded)
            .setItems(names.toTypedArray()) { _, i ->
                renderConnecting()
                ConnectionHub.connectByAddress(devices[i].address, this, listener)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Below Android 12 (S) no runtime check is made and permission counts as granted; from S only
     * BLUETOOTH_CONNECT is checked.
     */
    private fun hasBlePermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    private fun sendInfo() {
        binding.tvVersionInfo.setText(R.string.guide_version_loading)
        ConnectionHub.send(Protocol.info())
    }

    /** 导出内置固件到缓存并分享，便于用电脑拖入开发板盘符。 */
    private fun exportFirmware() {
        runCatching {
            // The copy goes to a packaged folder in the cache, created if missing, and overwrites
            // any earlier export with the same name.
            val out = File(cacheDir, "packaged").apply { mkdirs() }.resolve("micropython-microbit-v2-base.hex")
            assets.open("firmware/micropython-microbit-v2-base.hex").use { input -> out.outputStream().use { input.copyTo(it) } }
            binding.tvFlashStatus.setText(R.string.guide_flash_export_done)
            StabilityFeatures.shareFile(this, out)
        }.onFailure {
            AppLog.w("Guide", "导出固件失败", it)
            binding.tvFlashStatus.setText(R.string.guide_flash_fail)
        }
    }

    private fun renderConnecting() {
        binding.tvStatus.setText(R.string.guide_connecting)
        binding.tvConnHint.text = ""
        // Shows the loading block; renderConn hides it again on the next state.
        Transitions.crossFade(binding.blockLoading, true)
    }

    private fun renderConn(connected: Boolean, message: String) {
        binding.tvStatus.setText(if (connected) R.string.guide_connected else R.string.guide_disconnected)
        // A blank message leaves the previous hint in place.
        if (message.isNotBlank()) binding.tvConnHint.text = message
        binding.cardNoConn.visibility = if (connected) View.GONE else View.VISIBLE
        Transitions.crossFade(binding.blockLoading, false)
    }

    /** 固件卡：未读到板上版本 → 刷入提示；版本比内置旧 → 更新提示。 */
    private fun renderFirmware() {
        val mbos = board?.mbos
        // A missing board version wins first, then a version older than FirmwareScript.VERSION,
        // otherwise the normal text.
        val (title, desc) = when {
            mbos == null -> R.string.guide_flash_title_missing to R.string.guide_flash_desc_missing
            Protocol.isOlder(mbos, FirmwareScript.VERSION) -> R.string.guide_flash_title_update to R.string.guide_flash_desc_update
            else -> R.string.guide_flash_title to R.string.guide_flash_desc
        }
        binding.tvFlashTitle.setText(title)
        binding.tvFlashDesc.setText(desc)
    }

    private fun renderVersion() {
        val app = UpdateChecker.currentVersionName()
        val mbos = board?.mbos
        // Without board info only the app version is shown; with it both versions are shown.
        binding.tvVersionInfo.text = if (mbos == null) getString(R.string.guide_version_app_only, app)
        else getString(R.string.guide_version_with_board, app, mbos)
    }

    companion object {
        private const val REQ_BLE = 42
    }
}
