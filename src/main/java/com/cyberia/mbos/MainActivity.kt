/*
 * Runs the console home screen: it renders the link state from ConnectionHub and AutoReconnect, a
 * quick slot row from Prefs, the category list as rows or a two-column grid, and a side drawer.
 * Every feature opens through onFuncClick by id, whether the id comes from a quick card, the
 * category screen's result, the preview image, the toolbar or FeatureOpener, whose callback runs
 * on the UI thread. The connection listener, the reconnect listener and the opener are registered
 * in onCreate and removed in onDestroy. Only a fresh creation runs the startup duties, and
 * onResume rebuilds the quick slots and categories so that settings changes appear.
 */
package com.cyberia.mbos

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.databinding.ActivityMainBinding
import com.cyberia.mbos.databinding.ItemFuncRowBinding
import com.cyberia.mbos.ui.*
import com.cyberia.mbos.util.AutoReconnect
import com.cyberia.mbos.util.CrashLog
import com.cyberia.mbos.util.LogMailer
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.UpdateChecker
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 控制台主页：连接状态卡、两个快捷槽、功能分类列表与侧边抽屉。
 *
 * 功能一律经 [onFuncClick] 按 id 打开（分类页返回的 id、快捷槽、快捷面板与 [FeatureOpener] 都走这里）；
 * 各功能的实现是 ui 包里的 `MainActivity.openXxx()` 扩展。
 */
class MainActivity : BaseActivity() {

    private lateinit var binding: ActivityMainBinding
    /** The link state last rendered, kept for the drawer's state word. */
    private var linked = false
    /**
     * True when a link type is set, the state is not connected, and the previous state was not
     * connected either; it picks the connecting subtitle and the drawer's connecting text.
     */
    private var connecting = false

    /** 功能提示条的锚点。 */
    val consoleRoot: View get() = binding.root

    /** Kept as one instance, since FeatureOpener.unregister compares by identity. */
    private val opener: (String) -> Unit = { runOnUiThread { onFuncClick(it) } }

    /**
     * Incoming data is ignored; only state changes redraw the card.
     */
    private val connListener = object : MicrobitConnection.Listener {
        override fun onData(data: String) {}
        override fun onState(state: ConnState) = runOnUiThread { renderConn(state) }
    }

    /**
     * Status changes redraw the reconnect line and the drawer state on the UI thread.
     */
    private val reconnectListener = AutoReconnect.StatusListener { st ->
        runOnUiThread { renderAutoReconnect(st) }
    }

    /**
     * A returned feature id is opened here; a result with no data or no id does nothing.
     */
    private val categoryLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringExtra(ConsoleCategoryActivity.EXTRA_FEATURE_ID)?.let { onFuncClick(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        M3Kit.applyPressFeedback(binding.root)

        binding.toolbar.setNavigationOnClickListener { binding.drawer.openDrawer(GravityCompat.START) }
        // Known menu ids are handled and return true; any other id returns false from the lambda
        // so the event is not consumed.
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_help -> onFuncClick("help")
                R.id.menu_reconnect -> reconnect()
                R.id.menu_disconnect -> disconnect()
                R.id.menu_settings -> open(SettingsActivity::class.java)
                R.id.menu_about -> open(AboutActivity::class.java)
                R.id.menu_dev -> open(DeveloperActivity::class.java)
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        buildDrawer()
        binding.tvConnectHint.setOnClickListener { startActivity(Intent(this, GuideActivity::class.java)) }
        binding.boardImage.setOnClickListener { onFuncClick("preview") }
        binding.btnEditQuick.setOnClickListener {
            QuickSlotSheet.show(this, Prefs.getQuickSlots(this)) { ids ->
                Prefs.setQuickSlots(this, ids)
                renderQuickSlots()
            }
        }
        binding.btnViewAll.setOnClickListener { onFuncClick("quickpanel") }

        // Draws the current link before the listeners are added, with an empty message.
        renderConn(ConnState(ConnectionHub.isConnected(), ""))
        ConnectionHub.addListener(connListener)
        AutoReconnect.addListener(reconnectListener)
        // Draws the current reconnect status at once instead of waiting for the next change.
        renderAutoReconnect(AutoReconnect.status())
        FeatureOpener.register(opener)

        // Skipped when the activity is recreated with saved state, so permission requests, the
        // self-check and the crash prompt run only on a fresh start.
        if (savedInstanceState == null) startupDuties()
    }

    override fun onResume() {
        super.onResume()
        // 设置页改了列表/网格样式后不会重建本页，回到前台时重读
        renderQuickSlots()
        renderCategories()
    }

    override fun onDestroy() {
        ConnectionHub.removeListener(connListener)
        AutoReconnect.removeListener(reconnectListener)
        FeatureOpener.unregister(opener)
        SensorPoller.stopAll()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // An open drawer is closed first; back only leaves the screen when the drawer is already
        // closed.
        if (binding.drawer.isDrawerOpen(GravityCompat.START)) binding.drawer.closeDrawer(GravityCompat.START)
        else @Suppress("DEPRECATION") super.onBackPressed()
    }

    /** 发送一行协议指令（已带换行）；未连接时返回 false。 */
    fun sendLine(line: String): Boolean = ConnectionHub.send(line)

    /** 按功能 id 打开对应功能；未知 id 忽略。 */
    fun onFuncClick(id: String) {
        // Each id maps to exactly one open function; an id with no branch falls through and
        // nothing happens.
        when (id) {
            "preview" -> openPreview()
            "scroll" -> openScroll()
            "led" -> openLed()
            "plot" -> openPlot()
            "emoji" -> openEmoji()
            "tone" -> openTone()
            "melody" -> openMelody()
            "demo" -> openDemo()
            "pointer" -> openPointer()
            "number" -> openNumber()
            "compass" -> openCompass()
            "gesture" -> openGesture()
            "brightness" -> openBrightness()
            "sensor" -> openSensor()
            "custom" -> openCustom()
            "clear" -> openClear()
            "makecode" -> openMakeCode()
            "customflash" -> openCustomFlash()
            "help" -> openHelp()
            "dashboard" -> openDashboard()
            "macro" -> openMacro()
            "timer" -> openTimer()
            "devtools" -> openDevTools()
            "thermometer" -> openThermometer()
            "light" -> openLightMeter()
            "level" -> openLevel()
            "buttons" -> openButtonMonitor()
            "logger" -> openSensorLogger()
            "dice" -> openDice()
            "coin" -> openCoin()
            "reaction" -> openReaction()
            "guess" -> openGuess()
            "rps" -> openRps()
            "metronome" -> openMetronome()
            "doorbell" -> openDoorbell()
            "siren" -> openSiren()
            "soundboard" -> openSoundboard()
            "tunepad" -> openTunePad()
            "melodymix" -> openMelodyMix()
            "animation" -> openAnimationStudio()
            "piano" -> openPiano()
            "morse" -> openMorse()
            "barrage" -> openBarrage()
            "findbell" -> openFindBell()
            "marquee" -> openMarquee()
            "bigdigit" -> openBigDigit()
            "brightauto" -> openBrightAuto()
            "nightlight" -> openNightLight()
            "compassrose" -> openCompassRose()
            "shakecount" -> openShakeCount()
            "gesturelog" -> openGestureLog()
            "droptest" -> openDropTest()
            "tempchart" -> openTempChart()
            "motiondetector" -> openMotionDetector()
            "sensortest" -> openSensorTest()
            "codelib" -> openCodeLib()
            "codecheck" -> openCodeCheck()
            "tutorials" -> openTutorials()
            "pintable" -> openPinTable()
            "errordict" -> openErrorDict()
            "flashlog" -> openFlashLog()
            "scriptinfo" -> openScriptInfo()
            "shakebutton" -> openShakeButton()
            "gesturelock" -> openGestureLock()
            "linkmonitor" -> openLinkMonitor()
            "commandseq" -> openCommandSeq()
            "quickpanel" -> openQuickPanel()
            "logstream" -> openLogStream()
            "idlebot" -> openIdleBot()
            "tapcount" -> openTapCount()
            "holdgame" -> openHoldGame()
            "hotpotato" -> openHotPotato()
            "roulette" -> openRoulette()
            "truthdare" -> openTruthDare()
            "quizshow" -> openQuizShow()
            "blackjack" -> openBlackjack()
            "torch" -> openTorch()
        }
    }

    // ---------------------------------------------------------------- 启动

    private fun startupDuties() {
        requestBlePermissions()
        // Called without force on startup; the manual reconnect calls it with force.
        ConnectionHub.ensureLink(this)
        if (Prefs.isStartupSelfCheck(this)) StabilityFeatures.showSelfCheckDialog(this)
        // The prompt appears only when crash logs are still pending.
        if (CrashLog.pendingCrashes(this).isNotEmpty()) showCrashPrompt()
    }

    private fun requestBlePermissions() {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from S onward, so
        // nothing is asked below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // Only permissions not yet granted are requested; when all are granted no dialog appears.
        val need = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (need.isNotEmpty()) requestPermissions(need.toTypedArray(), REQ_BLE)
    }

    private fun showCrashPrompt() {
        // Each of the three buttons calls markSeen; sending starts the mail first, and viewing
        // opens a second dialog with the last crash text.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.crash_prompt_title)
            .setMessage(R.string.crash_prompt_msg)
            .setPositiveButton(R.string.crash_prompt_send) { _, _ -> LogMailer.sendByEmail(this); CrashLog.markSeen(this) }
            .setNeutralButton(R.string.crash_prompt_view) { _, _ ->
                CrashLog.markSeen(this)
                // A null crash text shows an empty message.
                MaterialAlertDialogBuilder(this).setMessage(CrashLog.readLastCrash(this).orEmpty())
                    .setPositiveButton(android.R.string.ok, null).show()
            }
            .setNegativeButton(R.string.crash_prompt_ignore) { _, _ -> CrashLog.markSeen(this) }
            .show()
    }

    // ---------------------------------------------------------------- 连接

    private fun reconnect() {
        // Any pending automatic retry is cancelled before the manual attempt starts.
        AutoReconnect.cancel()
        // Falls back to a connect with the saved type, reusing connListener, only when ensureLink
        // returns false.
        if (!ConnectionHub.ensureLink(this, force = true)) ConnectionHub.connect(Prefs.getConnType(this), this, connListener)
    }

    private fun disconnect() {
        AutoReconnect.cancel()
        ConnectionHub.disconnect()
        // Renders disconnected at once instead of waiting for a state callback.
        renderConn(ConnState(false, ""))
    }

    private fun renderConn(state: ConnState) {
        val type = ConnectionHub.type()
        // usb, sim and the empty type each get their own name; every other type is labelled
        // Bluetooth.
        val device = when (type) {
            "usb" -> getString(R.string.conn_usb)
            "sim" -> getString(R.string.sim_overlay_title)
            "" -> getString(R.string.app_name)
            else -> getString(R.string.conn_ble)
        }
        // A drop or a disconnect is reported while the hub still holds the old link: only a link
        // that was not up yet is still connecting.
        connecting = !state.connected && !linked && type.isNotEmpty()
        // linked is updated only after connecting is computed, because that computation needs the
        // previous value; for example, a new Bluetooth attempt reporting not connected while
        // linked is false gives connecting true, while a drop right after a connected state gives
        // connecting false.
        linked = state.connected
        binding.tvDevState.setText(if (state.connected) R.string.status_connected else R.string.status_disconnected)
        // The subtitle prefers the state message, then the connecting text, then the device name.
        binding.tvDeviceSub.text = when {
            state.message.isNotBlank() -> state.message
            connecting -> getString(R.string.console_connecting_to, device)
            else -> device
        }
        binding.tvBadge.setText(if (state.connected) R.string.online else R.string.offline)
        binding.statusBadge.setCardBackgroundColor(getColor(if (state.connected) R.color.mb_success else R.color.mb_text_tertiary))
        binding.tvConnectHint.visibility = if (state.connected) View.GONE else View.VISIBLE
        (binding.deviceIconWrap.getChildAt(0) as? ImageView)
            ?.setImageResource(if (type == "usb") R.drawable.ic_usb else R.drawable.ic_bluetooth)

        binding.tvDrawerDevice.text = device
        // Redrawn here because the drawer text depends on linked and connecting, which were just
        // updated.
        renderDrawerState(AutoReconnect.status())
        // mutate lets the tint apply to this dot alone, not to other views sharing the drawable.
        binding.drawerStateDot.background?.mutate()?.setTint(getColor(if (state.connected) R.color.mb_success else R.color.mb_danger))
    }

    private fun renderDrawerState(st: AutoReconnect.Status) {
        // Order decides the text: a live link wins, then an automatic reconnect that is waiting or
        // connecting, then a first attempt in progress, else disconnected.
        binding.tvDrawerState.setText(when {
            linked -> R.string.drawer_state_connected
            st.phase == AutoReconnect.Phase.WAITING || st.phase == AutoReconnect.Phase.CONNECTING -> R.string.drawer_state_reconnecting
            connecting -> R.string.drawer_state_connecting
            else -> R.string.drawer_state_disconnected
        })
    }

    private fun renderAutoReconnect(st: AutoReconnect.Status) {
        // An empty status text hides the line entirely.
        val text = st.humanText()
        binding.tvAutoReconnect.text = text
        binding.tvAutoReconnect.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        renderDrawerState(st)
    }

    // ---------------------------------------------------------------- 抽屉

    private fun buildDrawer() {
        // Called once from onCreate; rows are appended to the layout groups, so calling it again
        // would add duplicate rows.
        binding.tvDrawerVersion.text = getString(R.string.drawer_version, UpdateChecker.currentVersionName())
        drawerRow(binding.navDeviceGroup, R.drawable.ic_refresh, R.string.drawer_reconnect) { reconnect() }
        drawerRow(binding.navDeviceGroup, R.drawable.ic_power, R.string.drawer_disconnect) { disconnect() }
        drawerRow(binding.navDeviceGroup, R.drawable.ic_flash, R.string.drawer_firmware) { open(CustomFlashActivity::class.java) }
        drawerRow(binding.navMoreGroup, R.drawable.ic_settings, R.string.drawer_settings) { open(SettingsActivity::class.java) }
        drawerRow(binding.navMoreGroup, R.drawable.ic_info, R.string.drawer_about) { open(AboutActivity::class.java) }
        drawerRow(binding.navMoreGroup, R.drawable.ic_terminal, R.string.drawer_dev) { open(DeveloperActivity::class.java) }
    }

    private fun drawerRow(group: LinearLayout, icon: Int, title: Int, action: () -> Unit) {
        val row = LayoutInflater.from(this).inflate(R.layout.item_drawer_row, group, false)
        row.findViewById<ImageView>(R.id.ivIcon).setImageResource(icon)
        row.findViewById<TextView>(R.id.tvTitle).setText(title)
        // Each row closes the drawer before running its action.
        row.setOnClickListener {
            binding.drawer.closeDrawer(GravityCompat.START)
            action()
        }
        group.addView(row)
    }

    private fun open(cls: Class<*>) {
        binding.drawer.closeDrawer(GravityCompat.START)
        startActivity(Intent(this, cls))
    }

    // ---------------------------------------------------------------- 快捷槽与分类

    private fun renderQuickSlots() {
        // Rebuilt on every resume; ids that QuickSlots does not know are skipped, and each card
        // gets an equal share of the row width.
        binding.quickRow.removeAllViews()
        for (id in Prefs.getQuickSlots(this)) {
            val feature = QuickSlots.featureOf(id) ?: continue
            val card = LayoutInflater.from(this).inflate(R.layout.item_quick_card, binding.quickRow, false)
            card.findViewById<ImageView>(R.id.ivIcon).setImageResource(feature.icon)
            card.findViewById<TextView>(R.id.tvTitle).text = feature.title
            card.setOnClickListener { onFuncClick(feature.id) }
            binding.quickRow.addView(card, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    private fun renderCategories() {
        binding.funcList.removeAllViews()
        // The style is read again on every rebuild, so a change in settings applies on the next
        // resume.
        val grid = Prefs.getConsoleStyle(this) == Prefs.CONSOLE_STYLE_GRID
        var line: LinearLayout? = null
        for (category in FeatureCatalog.Category.entries) {
            val item: View = if (grid) {
                LayoutInflater.from(this).inflate(R.layout.item_func_tile, binding.funcList, false).apply {
                    findViewById<ImageView>(R.id.ivIcon).setImageResource(category.icon)
                    findViewById<TextView>(R.id.tvTitle).text = category.title
                }
            } else {
                ItemFuncRowBinding.inflate(layoutInflater, binding.funcList, false).apply {
                    ivIcon.setImageResource(category.icon)
                    tvTitle.text = category.title
                    tvDesc.text = category.desc
                }.root
            }
            // Opened for a result so that a feature picked on the category screen comes back to
            // onFuncClick.
            item.setOnClickListener { categoryLauncher.launch(ConsoleCategoryActivity.intent(this, category)) }
            if (!grid) {
                binding.funcList.addView(item)
                continue
            }
            // 网格：每行两格
            val row = line ?: LinearLayout(this).also { binding.funcList.addView(it); line = it }
            // Each tile takes half of a horizontal row; a new row is added to the list only when
            // line is null.
            row.addView(item, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // A row holding two tiles clears line so the next tile starts a new row; for example,
            // five categories give rows of 2, 2 and 1.
            if (row.childCount == 2) line = null
        }
        // A last row with a single tile gets an empty weighted spacer, so the tile keeps half
        // width instead of filling the whole row.
        line?.let { if (it.childCount == 1) it.addView(View(this), LinearLayout.LayoutParams(0, 0, 1f)) }
    }

    companion object {
        private const val REQ_BLE = 41
    }
}
