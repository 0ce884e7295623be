/*
 * Settings page that shows stored preferences in Material chip groups, switches and a slider, and
 * writes each change back to Prefs as soon as the user makes it. onCreate attaches every listener
 * first, then onPostCreate fills the controls from Prefs through loadState while syncing is true,
 * so that fill writes nothing back. Theme changes bump the theme epoch and call recreate(), and
 * the new instance reads the values just saved. Update checks run through UpdateChecker with a
 * callback, and the checking flag allows one check at a time.
 */
package com.cyberia.mbos

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.cyberia.mbos.databinding.ActivitySettingsBinding
import com.cyberia.mbos.ui.M3Kit
import com.cyberia.mbos.ui.StabilityFeatures
import com.cyberia.mbos.ui.Transitions
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.ThemeManager
import com.cyberia.mbos.util.UpdateChecker

/**
 * 设置页
 */
class SettingsActivity : BaseActivity() {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * Set true when an update check starts and cleared in its callback, so repeated taps or
     * channel switches during a check start no second request.
     */
    private var checking = false
    /**
     * Starts true so that listeners fired by the restored control states and by loadState's
     * check() and isChecked calls return before writing Prefs or calling recreate().
     */
    private var syncing = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        M3Kit.applyPressFeedback(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // The setup calls only attach listeners and do not read stored values; controls get their
        // values later in loadState.
        setupAppearance()
        setupConnection()
        setupPointer()
        setupGeneral()
        setupStability()
    }

    /** Runs after onRestoreInstanceState, so loadState overwrites the restored, stale states. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        loadState()                  // loadState 内部已各段 runCatching
        syncing = false
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the picker each time the page returns to the foreground, as well as once
        // during setup.
        binding.channelPicker.refresh()
    }

    private fun setupAppearance() {
        binding.cgThemeMode.setOnCheckedStateChangeListener { _, ids ->
            if (syncing) return@setOnCheckedStateChangeListener
            // ids is empty when no chip is checked, so firstOrNull() gives null and the mode falls
            // to "system".
            val mode = when (ids.firstOrNull()) {
                R.id.chipModeLight -> "light"
                R.id.chipModeDark  -> "dark"
                else               -> "system"
            }
            // Prefs must be written before recreate(), because the new instance reads them in
            // loadState; the epoch bump and night-mode call come first too.
            Prefs.setThemeMode(this, mode)
            Prefs.bumpThemeEpoch(this)
            ThemeManager.applyNightMode(this)
            recreate()
        }

        binding.cgThemeColor.setOnCheckedStateChangeListener { _, ids ->
            if (syncing) return@setOnCheckedStateChangeListener
            val picked = when (ids.firstOrNull()) {
                R.id.chipColorDynamic -> "dynamic"
                R.id.chipColorTeal    -> "teal"
                R.id.chipColorGold    -> "gold"
                R.id.chipColorIndigo  -> "indigo"
                R.id.chipColorRose    -> "rose"
                R.id.chipColorForest  -> "forest"
                else                  -> "m3"
            }
            // Picking "dynamic" where dynamic color is unavailable stores "m3" instead and shows
            // the hint; any other pick hides the hint.
            val color = if (picked == "dynamic" && !ThemeManager.isDynamicColorAvailable()) {
                binding.tvDynamicHint.visibility = android.view.View.VISIBLE
                "m3"
            } else {
                binding.tvDynamicHint.visibility = android.view.View.GONE
                picked
            }
            Prefs.setThemeColor(this, color)
            Prefs.bumpThemeEpoch(this)
            recreate()
        }

        binding.swAnimation.setOnCheckedChangeListener { _, isChecked ->
            if (syncing) return@setOnCheckedChangeListener
            Prefs.setAnimationEnabled(this, isChecked)
            // Unlike the theme listeners, this applies the change in place without recreating the
            // page.
            applyWindowAnimations()
        }

        binding.cgConsoleStyle.setOnCheckedStateChangeListener { _, ids ->
            if (syncing) return@setOnCheckedStateChangeListener
            // Any selection other than the grid chip, including none, is stored as "list".
            Prefs.setConsoleStyle(
                this,
                if (ids.firstOrNull() == R.id.chipConsoleGrid) "grid" else "list"
            )
        }
    }

    private fun setupConnection() {
        binding.cgDefaultConn.setOnCheckedStateChangeListener { _, ids ->
            if (syncing) return@setOnCheckedStateChangeListener
            // Only the USB chip stores "usb"; the BLE chip or an empty selection stores "ble".
            Prefs.setConnType(
                this,
                if (ids.firstOrNull() == R.id.chipConnUsb) "usb" else "ble"
            )
        }

        binding.cgReadInterval.setOnCheckedStateChangeListener { _, ids ->
            if (syncing) return@setOnCheckedStateChangeListener
            // The 2 s and 5 s chips map to 2000 and 5000 ms; every other case, the 1 s chip or no
            // selection, stores 1000 ms.
            val ms = when (ids.firstOrNull()) {
                R.id.chipInterval2s -> 2000L
                R.id.chipInterval5s -> 5000L
                else                -> 1000L
            }
            Prefs.setReadIntervalMs(this, ms)
        }

        binding.swKeepScreenOn.setOnCheckedChangeListener { _, isChecked ->
            if (syncing) return@setOnCheckedChangeListener
            Prefs.setKeepScreenOn(this, isChecked)
            // Applies the flag to this page's window at once, so the setting takes effect before
            // the user leaves.
            if (isChecked) {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        binding.swExtApi.setOnCheckedChangeListener { _, isChecked ->
            if (syncing) return@setOnCheckedChangeListener
            Prefs.setExtApiEnabled(this, isChecked)
        }
    }

    /** 鼠标指针灵敏度：Slider 实时显示，持久化 */
    private fun setupPointer() {
        binding.sliderPointerSens.addOnChangeListener { _, value, _ ->
            if (syncing) return@addOnChangeListener
            // The label is drawn from the value read back from Prefs rather than from the slider's
            // raw value, so it shows what was stored.
            Prefs.setPointerSensitivity(this, value)
            renderPointerSens(Prefs.getPointerSensitivity(this))
        }
    }

    private fun renderPointerSens(value: Float) {
        // One decimal place with the default locale's format, so 1.25 shows as "1.3×".
        binding.tvPointerSens.text = String.format("%.1f×", value)
    }

    /** 稳定性 */
    private fun setupStability() {
        binding.swStartupSelfCheck.setOnCheckedChangeListener { _, isChecked ->
            if (syncing) return@setOnCheckedChangeListener
            Prefs.setStartupSelfCheck(this, isChecked)
        }
        binding.swAutoReconnect.setOnCheckedChangeListener { _, isChecked ->
            if (syncing) return@setOnCheckedChangeListener
            Prefs.setAutoReconnect(this, isChecked)
            // The snackbar confirms the new state in either direction, since the switch alone does
            // not explain the effect.
            Snackbar.make(
                binding.root,
                if (isChecked) "已开启：意外断线将自动重连" else "已关闭：断线后需手动重连",
                Snackbar.LENGTH_SHORT
            ).show()
        }
        binding.btnBatteryFix.setOnClickListener {
            // Each stability button only hands this activity to a StabilityFeatures helper, which
            // shows its own UI.
            StabilityFeatures.applyFix(this, StabilityFeatures.Fix.BATTERY)
        }
        binding.btnNotifFix.setOnClickListener {
            StabilityFeatures.showNotificationChannelFix(this)
        }
        binding.btnStorageCleanup.setOnClickListener {
            StabilityFeatures.showStorageCleanupDialog(this)
        }
        binding.btnCrashGuard.setOnClickListener {
            StabilityFeatures.showCrashGuardInfo(this)
        }
    }

    private fun setupGeneral() {
        binding.swHaptic.setOnCheckedChangeListener { _, isChecked ->
            if (syncing) return@setOnCheckedChangeListener
            Prefs.setHapticEnabled(this, isChecked)
        }
        binding.channelPicker.refresh()
        // This callback has no syncing check; each channel change shows a snackbar and starts a
        // check, which checkUpdate drops if one is already running.
        binding.channelPicker.onChannelChanged = { ch ->
            Snackbar.make(
                binding.root,
                getString(R.string.update_channel_switched, UpdateChecker.channelLabel(ch)),
                Snackbar.LENGTH_SHORT
            ).show()
            checkUpdate()
        }
        binding.btnCheckUpdate.setOnClickListener { checkUpdate() }
        binding.btnAbout.setOnClickListener {
            startActivity(android.content.Intent(this, AboutActivity::class.java))
        }
        binding.btnReset.setOnClickListener { confirmReset() }
    }

    /**
     * 检查更新。
     * - 入场：tvUpdateStatus + pbCheckUpdate fade in；
     * - loading：按钮 disabled；
     * - 完成：fade out loader，更新状态文本。
     */
    private fun checkUpdate() {
        if (checking) return
        checking = true
        // The button stays disabled until the callback runs, matching the checking flag.
        binding.btnCheckUpdate.isEnabled = false
        binding.tvUpdateStatus.text = getString(R.string.update_checking)
        Transitions.crossFade(binding.tvUpdateStatus, true)
        Transitions.crossFade(binding.pbCheckUpdate, true)

        UpdateChecker.check(Prefs.getChannel(this)) { info ->
            if (isDestroyed) return@check
            checking = false
            binding.btnCheckUpdate.isEnabled = true
            Transitions.crossFade(binding.pbCheckUpdate, false)

            when {
                // An error takes priority over the other fields, so a failed check never shows
                // "new version" or "latest".
                info.error != null -> {
                    binding.tvUpdateStatus.text = getString(R.string.update_failed, info.error)
                }
                info.available -> {
                    // Caches the update details in Prefs, so the result is stored even when the
                    // user cancels the dialog.
                    Prefs.setCachedUpdate(
                        this,
                        Prefs.UpdateCache(
                            true,
                            info.apkUrl,
                            info.pageUrl,
                            info.remoteVersionName,
                            info.notes,
                            info.publishedAt
                        )
                    )
                    binding.tvUpdateStatus.text = "发现新版本 ${info.remoteVersionName}"
                    MaterialAlertDialogBuilder(this)
                        .setTitle(if (info.channel == "preview") R.string.update_title_preview else R.string.update_title)
                        .setMessage("发现新版本 ${info.remoteVersionName}（本地 v${UpdateChecker.currentVersionName()}）。\n${info.notes}")
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.update_go) { _, _ ->
                            val target = info.pageUrl.ifBlank {
                                info.apkUrl.ifBlank { "https://updates.example/" }
                            }
                            // runCatching keeps a failure to start the viewer, such as no app for
                            // the URI, from crashing the dialog click.
                            runCatching { startActivity(android.content.Intent(Intent.ACTION_VIEW, Uri.parse(target))) }
                        }
                        .show()
                }
                else -> {
                    // A blank remote version shows the local version in both places, e.g. "v1.2"
                    // against "v1.2".
                    binding.tvUpdateStatus.text = getString(R.string.update_latest,
                        info.remoteVersionName.ifBlank { UpdateChecker.currentVersionName() },
                        UpdateChecker.currentVersionName())
                }
            }
        }
    }

    /** 重置外观设置 */
    private fun confirmReset() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.settings_reset)
            .setMessage(R.string.settings_reset_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.settings_reset_confirm_ok) { _, _ ->
                Prefs.resetAppearanceSettings(this)
                // Same sequence as the theme listeners: bump the epoch and apply night mode before
                // recreate() rebuilds the page from the reset values.
                Prefs.bumpThemeEpoch(this)
                ThemeManager.applyNightMode(this)
                // The flag is only cleared here; when the stored value is still on, the window
                // keeps it.
                if (!Prefs.isKeepScreenOn(this)) {
                    window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                // A toast outlives the recreate below; a snackbar would go with the old page.
                android.widget.Toast.makeText(this, R.string.settings_reset_done, android.widget.Toast.LENGTH_SHORT).show()
                recreate()
            }
            .show()
    }

    /** 从持久化状态回填（每段 runCatching 隔离） */
    private fun loadState() {
        // Each section has its own runCatching, so an exception in one control is logged and the
        // later sections still load.
        runCatching {
            // normalizeMode maps the stored string before matching; any result other than "light"
            // or "dark" checks the system chip.
            binding.cgThemeMode.check(
                when (ThemeManager.normalizeMode(Prefs.getThemeMode(this))) {
                    "light" -> R.id.chipModeLight
                    "dark"  -> R.id.chipModeDark
                    else    -> R.id.chipModeSystem
                }
            )
        }.onFailure { AppLog.e("Settings", "主题模式控件初始化失败", it) }

        runCatching {
            binding.cgThemeColor.check(
                when (ThemeManager.normalizeColor(Prefs.getThemeColor(this))) {
                    "dynamic" -> R.id.chipColorDynamic
                    "teal"    -> R.id.chipColorTeal
                    "gold"    -> R.id.chipColorGold
                    "indigo"  -> R.id.chipColorIndigo
                    "rose"    -> R.id.chipColorRose
                    "forest"  -> R.id.chipColorForest
                    else      -> R.id.chipColorM3
                }
            )
            // This test uses the raw stored string, not the normalized one, to decide whether the
            // unavailable-dynamic hint shows.
            if (Prefs.getThemeColor(this) == "dynamic" && !ThemeManager.isDynamicColorAvailable()) {
                binding.tvDynamicHint.visibility = android.view.View.VISIBLE
            }
        }.onFailure { AppLog.e("Settings", "主题色控件初始化失败", it) }

        runCatching {
            binding.cgDefaultConn.check(
                if (Prefs.getConnType(this) == "usb") R.id.chipConnUsb else R.id.chipConnBle
            )
            val interval = Prefs.getReadIntervalMs(this)
            // A stored interval that matches no chip, e.g. 3000 ms, checks the 1 s chip; because
            // syncing is still true, the stored 3000 is not overwritten.
            binding.cgReadInterval.check(
                when (interval) {
                    2000L -> R.id.chipInterval2s
                    5000L -> R.id.chipInterval5s
                    else  -> R.id.chipInterval1s
                }
            )
            // Setting isChecked fires the switch listeners, which return early while syncing is
            // true, so the window flag and Prefs are not touched here.
            binding.swKeepScreenOn.isChecked = Prefs.isKeepScreenOn(this)
            binding.swExtApi.isChecked = Prefs.isExtApiEnabled(this)
            binding.swHaptic.isChecked = Prefs.isHapticEnabled(this)
            binding.swAnimation.isChecked = Prefs.isAnimationEnabled(this)
        }.onFailure { AppLog.e("Settings", "连接/通用控件初始化失败", it) }

        runCatching {
            binding.cgConsoleStyle.check(
                if (Prefs.getConsoleStyle(this) == "grid") R.id.chipConsoleGrid else R.id.chipConsoleList
            )
        }.onFailure { AppLog.e("Settings", "控制台布局控件初始化失败", it) }

        runCatching {
            // If setting the slider value throws, runCatching logs it and the stability section
            // below still loads.
            binding.sliderPointerSens.value = Prefs.getPointerSensitivity(this)
            // The slider listener returns during syncing, so the label must be drawn here from the
            // value just set.
            renderPointerSens(binding.sliderPointerSens.value)
        }.onFailure { AppLog.e("Settings", "指针灵敏度控件初始化失败", it) }

        runCatching {
            binding.swStartupSelfCheck.isChecked = Prefs.isStartupSelfCheck(this)
            // Setting this switch fires no snackbar while syncing is true, since its listener
            // returns first.
            binding.swAutoReconnect.isChecked = Prefs.isAutoReconnect(this)
        }.onFailure { AppLog.e("Settings", "稳定性控件初始化失败", it) }
    }
}
