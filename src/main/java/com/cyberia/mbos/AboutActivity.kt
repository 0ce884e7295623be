/*
 * Builds the about screen. It shows the installed version and runs update checks on the selected
 * channel. Its buttons open the licence, settings, developer and diagnostic screens, or send,
 * share, view and clear logs. The checking flag lets only one update request run at a time. The
 * request's callback re-enables the button and updates the status text; when a newer release
 * exists it caches that release through Prefs, so openPage can link to it later. onResume resyncs
 * the developer button, the log summary and the channel picker.
 */
package com.cyberia.mbos

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.cyberia.mbos.databinding.ActivityAboutBinding
import com.cyberia.mbos.ui.M3Kit
import com.cyberia.mbos.ui.StabilityFeatures
import com.cyberia.mbos.ui.Transitions
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.CrashLog
import com.cyberia.mbos.util.LogMailer
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.UpdateChecker
import com.cyberia.mbos.util.UpdateDialog

/**
 * 检查软件更新、访问更新页、开源许可、设置入口；7 次连击的彩蛋会解锁开发者入口。
 */
class AboutActivity : BaseActivity() {

    /**
     * Inflated in onCreate before any listener is set. Every other method reaches views through
     * it, so none may run before that.
     */
    private lateinit var binding: ActivityAboutBinding
    /**
     * True while an UpdateChecker request is in flight. It is set before the call and cleared only
     * in its callback, so repeated taps, the retry dialog and channel changes cannot start a
     * second check.
     */
    private var checking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        M3Kit.applyPressFeedback(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }

        // Read once here and captured by the copy-version listener, so the copied text matches
        // what tvVersion shows.
        val verName = UpdateChecker.currentVersionName()
        val verCode = UpdateChecker.currentVersionCode()
        binding.tvVersion.text = "版本 $verName ($verCode)"

        binding.btnCheckUpdate.setOnClickListener { checkUpdate() }
        binding.btnVisitPage.setOnClickListener { openPage() }
        binding.btnLicense.setOnClickListener {
            startActivity(Intent(this, LicenseActivity::class.java))
        }
        binding.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        binding.btnCopyVersion.setOnClickListener { copyVersion(verName, verCode) }

        // 开发者模式入口：默认显示，任何人都可直接使用
        binding.btnDev.setOnClickListener {
            startActivity(Intent(this, DeveloperActivity::class.java))
        }

        binding.tvVersion.setOnClickListener { onDevHintTap() }
        syncDevEntry()

        // 日志：发送/分享/查看/清除
        binding.btnSendLog.setOnClickListener { sendLog() }
        binding.btnShareLog.setOnClickListener { shareLog() }
        binding.btnViewLog.setOnClickListener { viewLog() }
        binding.btnClearLog.setOnClickListener { confirmClearLog() }
        refreshLogStatus()

        // 稳定性功能：诊断信息、反馈模板、更新重试、通道说明、依赖组件
        binding.btnDiagnostic.setOnClickListener { StabilityFeatures.showDiagnosticReport(this) }
        binding.btnFeedbackTemplate.setOnClickListener { StabilityFeatures.showFeedbackTemplate(this) }
        binding.btnUpdateRetry.setOnClickListener {
            // The retry dialog gets checkUpdate as its callback, so a retry passes through the
            // same in-flight guard.
            StabilityFeatures.showUpdateRetry(this) { checkUpdate() }
        }
        binding.btnChannelExplainer.setOnClickListener { StabilityFeatures.showChannelExplainer(this) }
        binding.btnDependencies.setOnClickListener { StabilityFeatures.showDependencies(this) }

        // 更新通道：显示当前通道；切换后立即重新检查更新
        binding.channelPicker.refresh()
        // checkUpdate reads the channel from Prefs.getChannel, not from chan, so it only sees
        // whatever Prefs holds when it runs.
        binding.channelPicker.onChannelChanged = { chan ->
            Snackbar.make(
                binding.root,
                getString(R.string.update_channel_switched, UpdateChecker.channelLabel(chan)),
                Snackbar.LENGTH_SHORT,
            ).show()
            checkUpdate()
        }

        // An automatic check runs every time the activity is created.
        checkUpdate()
    }


    /**
     * Other screens can change dev mode, the log files and the channel, so all three are refreshed
     * on every return to this screen, not only in onCreate.
     */
    override fun onResume() {
        super.onResume()
        syncDevEntry()
        refreshLogStatus()
        binding.channelPicker.refresh()
    }

    /** 刷新日志/崩溃摘要 */
    private fun refreshLogStatus() {
        // Integer division truncates: 1,500 bytes shows as 1 KB, and anything under 1,024 bytes
        // shows as 0 KB.
        val kb = AppLog.totalSize() / 1024
        val nCrash = CrashLog.count()
        val sb = StringBuilder()
        sb.append("日志 ${AppLog.files().size} 个 · 约 ${kb} KB")
        if (nCrash > 0) {
            sb.append(" · 崩溃 ${nCrash} 次")
            // The time is appended only when CrashLog returns one; a null skips the bracketed
            // part.
            CrashLog.lastCrashTime()?.let { sb.append("（最近 $it）") }
        } else {
            sb.append(" · 无崩溃记录")
        }
        binding.tvLogStatus.text = sb.toString()
    }

    /** 通过邮件发送日志 */
    private fun sendLog() {
        // The crash is marked seen before the mail is started, and the summary is redrawn
        // afterwards.
        CrashLog.markSeen(this)
        LogMailer.sendByEmail(this)
        refreshLogStatus()
    }

    /** 通过系统分享发送日志包 */
    private fun shareLog() {
        CrashLog.markSeen(this)
        LogMailer.sharePackage(this)
        refreshLogStatus()
    }

    /** 查看崩溃详情与最近日志尾部，可复制或直接发送 */
    private fun viewLog() {
        CrashLog.markSeen(this)
        val crash = CrashLog.readLastCrash(this)
        val tail = AppLog.latestTail()
        val text = buildString {
            // isNullOrBlank covers both a missing crash record and an empty one, so the crash
            // section is left out rather than shown empty.
            if (!crash.isNullOrBlank()) {
                append("【最近一次崩溃】\n").append(crash).append("\n\n")
            }
            append("【运行日志尾部】\n")
            // A blank tail shows a placeholder instead of an empty section.
            append(if (tail.isBlank()) "(暂无)" else tail)
        }
        val tv = TextView(this).apply {
            setText(text)
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
            // These padding values are raw pixels, not dp.
            setPadding(24, 16, 24, 16)
        }
        // Wrapped in a ScrollView so long logs scroll inside the dialog instead of being cut off.
        val scroll = android.widget.ScrollView(this).apply { addView(tv) }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.log_view_title)
            .setView(scroll)
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.log_copy) { _, _ ->
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Copies exactly the text the dialog shows, crash section included.
                cm.setPrimaryClip(ClipData.newPlainText("示例 MB 日志", text))
                Snackbar.make(binding.root, R.string.log_copied, Snackbar.LENGTH_SHORT).show()
            }
            .setPositiveButton(R.string.crash_prompt_send) { _, _ ->
                LogMailer.sendByEmail(this)
            }
            .show()
        // Runs right after the dialog is shown, not when it closes, so the summary reflects
        // markSeen and not anything done in the dialog.
        refreshLogStatus()
    }

    private fun confirmClearLog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.log_clear)
            .setMessage(R.string.log_clear_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.log_clear) { _, _ ->
                AppLog.clear()
                // Both stores are cleared before refreshLogStatus, so the summary reads the
                // emptied state.
                CrashLog.clear()
                refreshLogStatus()
                Snackbar.make(binding.root, R.string.log_cleared, Snackbar.LENGTH_SHORT).show()
            }
            .show()
    }

    /** 开发者模式入口始终显示（任何人都可直接使用） */
    private fun syncDevEntry() {
        Prefs.isDevMode(this)
        // Visibility is set unconditionally, whatever dev mode holds.
        binding.btnDev.visibility = View.VISIBLE
    }

    /**
     * Number of consecutive quick taps on tvVersion; lastDevTapAt holds the time of the previous
     * tap.
     */
    private var devTaps = 0
    private var lastDevTapAt = 0L

    private fun onDevHintTap() {
        val now = System.currentTimeMillis()
        // A gap over 1,500 ms restarts the run at 1. For example, taps at 0, 1,000 and 2,000 ms
        // count 1, 2, 3, but a further tap at 4,000 ms resets to 1. The first tap always restarts
        // the run, because lastDevTapAt begins at 0.
        devTaps = if (now - lastDevTapAt > 1500) 1 else devTaps + 1
        lastDevTapAt = now
        // Seven taps, each within 1.5 s of the previous one, turn dev mode on. The counter then
        // resets, so later taps start a new run.
        if (devTaps >= 7) {
            devTaps = 0
            Prefs.setDevMode(this, true)
            syncDevEntry()
            Snackbar.make(binding.root, R.string.dev_unlocked, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun checkUpdate() {
        if (checking) return
        checking = true
        // The button stays disabled and the spinner shown until the callback undoes both.
        binding.btnCheckUpdate.isEnabled = false
        binding.tvUpdateStatus.text = getString(R.string.update_checking)
        Transitions.crossFade(binding.pbCheckUpdate, true)
        val channel = Prefs.getChannel(this)
        UpdateChecker.check(channel) { result ->
            if (isDestroyed) return@check
            checking = false
            binding.btnCheckUpdate.isEnabled = true
            Transitions.crossFade(binding.pbCheckUpdate, false)
            when {
                // An error takes priority over availability, and the error value is formatted into
                // the status string.
                result.error != null -> {
                    binding.tvUpdateStatus.text = getString(R.string.update_failed, result.error)
                }
                result.available -> {
                    // Only an available update is cached; it stores the links, version name, notes
                    // and publish time that openPage and others read later.
                    Prefs.setCachedUpdate(this, Prefs.UpdateCache(
                        true, result.apkUrl, result.pageUrl,
                        result.remoteVersionName, result.notes,
                        result.publishedAt,
                    ))
                    binding.tvUpdateStatus.text = "发现新版本 ${result.remoteVersionName}"
                    UpdateDialog.show(this, result)
                }
                else -> {
                    // When the server returns no version name, the installed one fills its slot,
                    // so both placeholders in the message hold the local version.
                    val remoteName = result.remoteVersionName.ifBlank { UpdateChecker.currentVersionName() }
                    binding.tvUpdateStatus.text = getString(R.string.update_latest, remoteName, UpdateChecker.currentVersionName())
                }
            }
        }
    }

    private fun openPage() {
        val cache = Prefs.getCachedUpdate(this)
        // Prefers the cached page link, then the cached download link, then a fixed default
        // address. Blank strings fall through like nulls, so with no cache the default is used.
        val page = cache?.page?.takeIf { it.isNotBlank() }
            ?: cache?.url?.takeIf { it.isNotBlank() }
            ?: "https://updates.example/"
        // runCatching catches a failure to start the intent, such as no app handling the link, and
        // reports it with a Snackbar instead of crashing.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page)))
        }.onFailure {
            Snackbar.make(binding.root, R.string.update_failed, Snackbar.LENGTH_SHORT).show()
        }
    }

    /** 复制版本号到剪贴板 */
    private fun copyVersion(verName: String, verCode: Int) {
        // Built from the values read in onCreate, so it matches the version line on screen.
        val info = "示例 MB v$verName ($verCode) · micro:bit V2 第三方客户端"
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("示例 MB 版本", info))
        Snackbar.make(binding.root, R.string.about_copied, Snackbar.LENGTH_SHORT).show()
    }
}
