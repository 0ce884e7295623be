/*
 * Gathers the app's self-check, help and diagnostics dialogs into one stateless object. Each
 * function builds a Material alert dialog from a column of rows, and its buttons open system
 * settings or other app screens. selfCheckItems probes Bluetooth, its permissions, USB host
 * support, a test write to internal storage, two notification channels and the
 * battery-optimisation exemption. summarize and showSelfCheckDialog then turn that list into text
 * and tappable rows that route failures through applyFix. Copy and share actions go through
 * copyText and shareFile, while ClockDrift and SnapshotDiff are pure helpers for time offsets and
 * key=value snapshot comparison.
 */
package com.cyberia.mbos.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.widget.ScrollView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cyberia.mbos.BuildConfig
import com.cyberia.mbos.CustomFlashActivity
import com.cyberia.mbos.DebugConsoleService
import com.cyberia.mbos.DeveloperActivity
import com.cyberia.mbos.R
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.CrashLog
import com.cyberia.mbos.util.DebugReport
import com.cyberia.mbos.util.LogPackager
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.UpdateChecker

/**
 * 稳定性与工具类小功能集合。
 *
 * 包括启动体检、FAQ、版本对比、存储清理、通知渠道体检、时钟校准、一键诊断报告、
 * 反馈模板、更新流程、通道说明、权限清单、构建信息、断线演练、调试控制台、
 * 复制分享、前后状态差分等。
 */
object StabilityFeatures {

    // ================= 启动自检 =================

    data class CheckItem(val name: String, val ok: Boolean, val hint: String, val fix: Fix = Fix.NONE)
    /**
     * Each value except NONE names the settings screen applyFix opens; items carrying NONE have no
     * settings jump, so tapping their rows does nothing.
     */
    enum class Fix { BLUETOOTH_ON, PERMISSIONS, BATTERY, NOTIFICATIONS, NONE }

    /** 体检启动必备能力：蓝牙、权限、OTG、存储、通知体检、电池白名单。 */
    fun selfCheckItems(ctx: Context): List<CheckItem> {
        // Items are appended in a fixed order (Bluetooth, permission, USB host, storage,
        // notifications, battery), and the dialog shows its rows in that same order.
        val items = mutableListOf<CheckItem>()

        // 蓝牙
        val adapter = runCatching { (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter }.getOrNull()
        // A missing Bluetooth service, a null adapter or a thrown lookup all leave adapter null,
        // which counts as Bluetooth being off.
        val btOn = adapter?.isEnabled == true
        items += CheckItem("蓝牙已开启", btOn,
            if (btOn) "蓝牙适配器正常" else "BLE 连接需要蓝牙开启",
            if (btOn) Fix.NONE else Fix.BLUETOOTH_ON)

        // 蓝牙权限（按系统版本检查对应权限组）
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 (API 31) and later gate scanning and connecting behind the runtime
            // permissions BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older releases use the BLUETOOTH
            // and BLUETOOTH_ADMIN pair.
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        }
        // Every permission in the chosen group must be granted; a single missing entry fails the
        // item.
        val permOk = perms.all {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }
        items += CheckItem("蓝牙权限", permOk,
            if (permOk) "扫描 / 连接权限已授予" else "缺少蓝牙权限，连接时会被系统拒绝",
            if (permOk) Fix.NONE else Fix.PERMISSIONS)

        // OTG
        val otg = runCatching { ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST) }.getOrDefault(false)
        // USB host support has no settings target, so this item is informative only and tapping
        // its row does nothing.
        items += CheckItem("USB OTG 支持", otg,
            if (otg) "本机支持 OTG 直连" else "本机不支持 OTG，只能用蓝牙连接",
            Fix.NONE)

        // 存储可写（日志/报告）
        val writable = runCatching {
            // Writes and then deletes a throwaway file in internal storage; any exception from
            // either step becomes false through getOrDefault.
            val f = java.io.File(ctx.filesDir, ".wtest")
            f.writeText("ok"); f.delete(); true
        }.getOrDefault(false)
        items += CheckItem("存储可写", writable,
            if (writable) "应用存储正常" else "存储不可写：日志与报告无法保存",
            Fix.NONE)

        // 通知体检：两个前台服务渠道（指针 / 调试控制台）未被关闭
        val notifOk = runCatching {
            // Notification channels exist only from Android 8.0 (API 26), so older systems pass
            // this check outright.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) true
            else {
                // If the service lookup or cast throws, the outer getOrDefault(true) reports the
                // check as passed rather than failed.
                val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                val ids = listOf("pointer_channel", "debug_console_channel")
                // 任一渠道被用户关闭即判为未通过
                ids.none { id ->
                    val ch = mgr.getNotificationChannel(id)
                    // A channel that was never created returns null and counts as fine; only an
                    // existing channel set to IMPORTANCE_NONE fails the check.
                    ch != null && ch.importance == android.app.NotificationManager.IMPORTANCE_NONE
                }
            }
        }.getOrDefault(true)
        items += CheckItem("通知渠道", notifOk,
            if (notifOk) "常驻通知可正常展示" else "通知渠道被关：悬浮窗服务可能被系统静默杀掉",
            if (notifOk) Fix.NONE else Fix.NOTIFICATIONS)

        // 电池优化白名单
        val batteryOk = runCatching {
            // As with the notification probe, an error here defaults to true, so only a package
            // confirmed as not exempt is flagged.
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(ctx.packageName)
        }.getOrDefault(true)
        items += CheckItem("电池优化白名单", batteryOk,
            if (batteryOk) "已允许后台运行" else "未加白：系统可能限制后台连接",
            if (batteryOk) Fix.NONE else Fix.BATTERY)

        return items
    }

    /**
     * Counts passing items and names the failing ones in list order. For example, 6 items with
     * Bluetooth and battery failing gives 4/6 followed by those two names joined with the
     * enumeration comma. An empty list gives 0/0 with the all-passed text.
     */
    fun summarize(items: List<CheckItem>): String {
        val ok = items.count { it.ok }
        val bad = items.filterNot { it.ok }
        return if (bad.isEmpty()) "${ok}/${items.size} 项全部通过"
        else "${ok}/${items.size} 项通过，待处理：${bad.joinToString("、") { it.name }}"
    }

    /** 启动体检对话框：列出各项与状态，无法就绪时提供一键跳转系统设置修复 + 重新体检。 */
    fun showSelfCheckDialog(activity: Activity, title: String = "启动自检") {
        // The probes, including the file write, run on the calling thread each time the dialog is
        // built, so it shows the state at the moment it opens.
        val items = selfCheckItems(activity)
        val col = M3Kit.dialogColumn(activity)
        items.forEach { item ->
            col.addView(M3Kit.infoRow(activity, item.name,
                if (item.ok) "✓ 正常" else "✗ ${item.hint}").apply {
                // Rows that pass, or that fail without a settings target, ignore taps; other
                // failing rows jump to the matching system screen.
                setOnClickListener { if (!item.ok && item.fix != Fix.NONE) applyFix(activity, item.fix) }
            })
            col.addView(M3Kit.divider(activity))
        }
        col.addView(M3Kit.cardDesc(activity, summarize(items)))
        M3Kit.styleButtons(col)
        // The column is wrapped in a ScrollView so that a long list scrolls inside the dialog.
        val builder = MaterialAlertDialogBuilder(activity).setTitle(title)
            .setView(ScrollView(activity).apply { addView(col) })
            .setNegativeButton(R.string.cancel, null)
        // Re-check does not refresh the open dialog: the button dismisses it and calls this
        // function again, building a new dialog from fresh probe results.
        builder.setPositiveButton("重新体检") { _, _ -> showSelfCheckDialog(activity, title) }
        builder.show()
        // The summary is computed a second time for the log entry, after the dialog has been
        // shown.
        AppLog.event("启动自检", summarize(items))
    }

    /**
     * Maps a Fix to a system settings intent; any failure to start the activity is caught and
     * logged with the fix name instead of propagating.
     */
    fun applyFix(activity: Activity, fix: Fix) {
        runCatching {
            when (fix) {
                Fix.BLUETOOTH_ON -> activity.startActivity(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS))
                Fix.PERMISSIONS -> activity.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.packageName, null)))
                // When starting the direct exemption request throws, the general
                // battery-optimisation list is opened instead.
                Fix.BATTERY -> runCatching {
                    activity.startActivity(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${activity.packageName}")))
                }.onFailure {
                    activity.startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
                // The per-app notification settings screen exists only from API 26; on older
                // systems this branch does nothing.
                Fix.NOTIFICATIONS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.packageName))
                } else {}
                Fix.NONE -> {}
            }
        }.onFailure { AppLog.w("Stability", "修复跳转失败：$fix", it) }
    }

    // ================= 网络可用性 =================

    /** 是否有已验证可用的互联网连接。 */
    fun isNetworkAvailable(ctx: Context): Boolean = runCatching {
        // Requires both INTERNET and VALIDATED, so a network that is connected but not verified by
        // the system as reaching the internet reports false.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Because runCatching is inline, these early returns exit isNetworkAvailable itself with
        // false; errors such as a missing permission also give false through getOrDefault.
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(false)

    // ================= 常见问题速查 =================

    data class Faq(val q: String, val a: String, val fixLabel: String? = null, val fix: (() -> Unit)? = null)

    /**
     * The entries are rebuilt on each call, and their fix lambdas capture the given activity, so
     * each list is bound to the activity it was built for.
     */
    fun faqItems(activity: Activity): List<Faq> = listOf(
        Faq("连不上 micro:bit？",
            "依次检查：① 系统蓝牙里已配对 micro:bit；② micro:bit 已开机且没被别的 App 占用；" +
            "③ 安卓 12+ 需授予「附近的设备」权限。USB 连接则换根数据线（非充电线）。",
            "打开蓝牙设置") {
            // This action reuses the self-check Bluetooth fix; the later entries route to the
            // flashing screen, the battery fix or the debug console in the same way.
            applyFix(activity, Fix.BLUETOOTH_ON)
        },
        Faq("提示「板载未安装 MB-OS 固件」？",
            "开发板跑的是裸 MicroPython，需要刷入内置的合并固件：引导页点「一键刷入固件」。",
            "去刷机") { runCatching { activity.startActivity(Intent(activity, CustomFlashActivity::class.java)) } },
        Faq("悬浮窗 / 指针突然不动了？",
            "系统可能在后台限制了本应用。把本应用加入电池优化白名单，并确认通知渠道未被关闭。",
            "去设置白名单") { applyFix(activity, Fix.BATTERY) },
        Faq("应用卡死或闪退？",
            "打开调试控制台悬浮窗 →「上报」页签，描述现象后一键生成诊断报告发我们；日志里已自动记录崩溃前现场。",
            "打开调试控制台") { openDebugConsole(activity) },
        Faq("检查更新转圈 / 失败？",
            "更新检查需要网络；弱网下可稍后重试，或直接打开发布页手动下载。控制 / 预览 / 指针等核心功能离线也能用。",
            null) {}
    )

    /**
     * Lays out each FAQ entry as a question title, an answer and an optional inline action button,
     * with a divider after each entry.
     */
    fun showFaqDialog(activity: Activity) {
        val col = M3Kit.dialogColumn(activity)
        faqItems(activity).forEach { f ->
            col.addView(M3Kit.cardTitle(activity, "Q：${f.q}"))
            col.addView(M3Kit.cardDesc(activity, "A：${f.a}"))
            f.fixLabel?.let {
                // A button appears only when fixLabel is non-null, so the last entry, whose label
                // is null, shows no button even though it carries an empty lambda.
                col.addView(M3Kit.inlineTextButton(activity, it) { f.fix?.invoke() })
            }
            col.addView(M3Kit.divider(activity))
        }
        M3Kit.styleButtons(col)
        MaterialAlertDialogBuilder(activity).setTitle("常见问题速查")
            .setView(ScrollView(activity).apply { addView(col) })
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ================= 固件升级：板端 vs App 内置版本对比 =================

    fun showFirmwareCompareDialog(activity: Activity, boardMbos: String?, boardMp: String?) {
        // The built-in version comes from FirmwareScript and is compared against the version
        // string the caller got from the board.
        val builtin = FirmwareScript.VERSION
        // A null or blank board version is shown as the not-installed label, and the comparison
        // below tests for that same label text.
        val board = boardMbos?.takeIf { it.isNotBlank() } ?: "未安装"
        val col = M3Kit.dialogColumn(activity)
        col.addView(M3Kit.infoRow(activity, "板载固件", board))
        col.addView(M3Kit.divider(activity))
        col.addView(M3Kit.infoRow(activity, "App 内置固件", "MB-OS v$builtin"))
        col.addView(M3Kit.divider(activity))
        // The MicroPython row appears only when the caller passed a version for it.
        if (boardMp != null) {
            col.addView(M3Kit.infoRow(activity, "板载 MicroPython", boardMp))
            col.addView(M3Kit.divider(activity))
        }
        // The reflash advice is shown when nothing is installed or when Protocol.isOlder ranks the
        // board version below the built-in one; equal or newer board versions get the up-to-date
        // text. The label test relies on the literal string from the line above, so the two must
        // be changed together.
        val newer = board == "未安装" || Protocol.isOlder(board, builtin)
        col.addView(M3Kit.cardDesc(activity,
            if (newer)
                "板载固件旧于 App 内置版本（或未安装）：新固件通常含稳定性修复与新功能，建议重新刷入。刷机不影响你保存在板外的数据。"
            else
                "板载固件已是最新：无需重新刷入。"))
        M3Kit.styleButtons(col)
        MaterialAlertDialogBuilder(activity).setTitle("固件版本对比")
            .setView(ScrollView(activity).apply { addView(col) })
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("去刷机") { _, _ ->
                runCatching { activity.startActivity(Intent(activity, CustomFlashActivity::class.java)) }
            }
            .show()
    }

    // ================= 手机空间：存储占用与清理 =================

    fun showStorageCleanupDialog(activity: Activity) {
        // Counts are read once when the dialog opens; both clean-up buttons dismiss the dialog, so
        // the figures shown are never updated after clearing.
        val logFiles = AppLog.files(); val crashes = CrashLog.pendingCrashes(activity).size
        val size = AppLog.totalSize()
        val col = M3Kit.dialogColumn(activity)
        // Sizes use integer division by 1024, so 1500 bytes shows as 1 KB and anything under 1024
        // bytes shows as 0 KB.
        col.addView(M3Kit.infoRow(activity, "日志文件", "${logFiles.size} 个 · ${size/1024} KB")); col.addView(M3Kit.divider(activity))
        col.addView(M3Kit.infoRow(activity, "待处理崩溃", "$crashes 条")); col.addView(M3Kit.divider(activity))
        // Only the first eight files are listed, in the order AppLog.files returns them.
        logFiles.take(8).forEach { col.addView(M3Kit.infoRow(activity, it.name, "${it.length()/1024} KB")) }
        M3Kit.styleButtons(col)
        M3Kit.styleButtons(col)
        MaterialAlertDialogBuilder(activity).setTitle("存储占用与清理")
            .setView(ScrollView(activity).apply { addView(col) })
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton("清理日志") { _, _ -> AppLog.clear(); Toast.makeText(activity, "日志已清理", Toast.LENGTH_SHORT).show() }
            .setPositiveButton("清理崩溃记录") { _, _ -> CrashLog.clear(); Toast.makeText(activity, "崩溃记录已清理", Toast.LENGTH_SHORT).show() }
            .show()
    }

    // ================= 启动自检：通知渠道一键修复 =================

    fun showNotificationChannelFix(activity: Activity) {
        // A missing notification service leaves mgr null, and the filter below then treats every
        // channel as open.
        val mgr = activity.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager
        // Unlike the self-check, this keeps the IDs of the disabled channels so the message can
        // name them. Below API 26 the list is empty and the message reports every channel as
        // normal.
        val ids = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) emptyList()
        else listOf("pointer_channel", "debug_console_channel").filter { id ->
            val ch = mgr?.getNotificationChannel(id); ch != null && ch.importance == android.app.NotificationManager.IMPORTANCE_NONE
        }
        val msg = if (ids.isEmpty()) "通知渠道全部正常：前台服务（指针 / 调试控制台）可正常常驻。"
        else "以下通知渠道被关闭：${ids.joinToString()}。关闭后系统可能静默杀掉常驻服务，导致悬浮窗消失、连接中断。点「去恢复」重新打开。"
        MaterialAlertDialogBuilder(activity).setTitle("通知渠道体检").setMessage(msg)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("去恢复") { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    // On systems before API 26 the restore button only dismisses the dialog.
                    runCatching { activity.startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.packageName)) }
            }.show()
    }

    // ================= 关于：崩溃恢复保护 =================

    fun showCrashGuardInfo(activity: Activity) {
        // The pending-crash count is read from CrashLog at the moment the dialog opens.
        val crashes = CrashLog.pendingCrashes(activity).size
        MaterialAlertDialogBuilder(activity).setTitle("崩溃恢复保护")
            .setMessage("开启后：每次启动检测「待处理崩溃」并提醒反馈；连续崩溃时引导页会引导你先处理崩溃再进控制台，避免一进去就闪退的循环。\n\n当前待处理崩溃：$crashes 条。")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("查看崩溃") { _, _ -> runCatching {
                // With no stored crash the lambda returns early, so the button closes the dialog
                // without opening the crash viewer.
                val t = CrashLog.readLastCrash(activity) ?: return@runCatching
                // Monospace, selectable text lets the crash text be read and copied in the nested
                // dialog.
                val v = android.widget.TextView(activity).apply { text = t; textSize = 11f; typeface = android.graphics.Typeface.MONOSPACE; setTextIsSelectable(true); setPadding(M3Kit.dp(activity, 20f), M3Kit.dp(activity, 12f), M3Kit.dp(activity, 20f), 0); M3Kit.styleButtons(this) }
                MaterialAlertDialogBuilder(activity).setTitle("最近一次崩溃").setView(ScrollView(activity).apply { addView(v) }).setNegativeButton(R.string.cancel, null).show()
            } }.show()
    }

    // ================= 时钟校准 =================

    /**
     * 判定设备时间与参考时间（如网络时间）的偏差是否越界（≥ 阈值）。
     * 偏差过大会影响日志时间线与更新判断。
     */
    object ClockDrift {
        /** 允许的最大偏差（秒）。 */
        const val THRESHOLD_SECONDS = 120

        /** 取整秒偏差：正表示设备比参考快。 */
        fun driftSeconds(deviceMs: Long, serverMs: Long): Long = (deviceMs - serverMs) / 1000

        /**
         * The check uses the whole-second drift, whose division truncates toward zero. A
         * 119.9-second difference becomes 119 and passes, while exactly 120 seconds in either
         * direction triggers calibration.
         */
        fun needsCalibration(deviceMs: Long, serverMs: Long): Boolean =
            kotlin.math.abs(driftSeconds(deviceMs, serverMs)) >= THRESHOLD_SECONDS

        /**
         * Splits the magnitude of the signed drift into minutes and seconds. For example, -125
         * becomes slow by 2 min 5 s, and 61 becomes fast by 1 min 1 s.
         */
        fun describe(driftSec: Long): String = when {
            driftSec > 0 -> "设备时钟快 ${driftSec / 60} 分 ${driftSec % 60} 秒"
            driftSec < 0 -> "设备时钟慢 ${-driftSec / 60} 分 ${-driftSec % 60} 秒"
            else -> "时钟准确"
        }
    }

    /** 时钟校准弹窗：显示设备与网络时间的偏差，可跳转系统时间设置。 */
    fun showClockCalibration(activity: Activity, serverMs: Long?) {
        // The device time is sampled when the dialog is built, so any delay between fetching
        // serverMs and this call adds to the reported drift.
        val deviceMs = System.currentTimeMillis()
        // A null server time means no reference was obtained, and the dialog then gives general
        // advice instead of a drift figure.
        val msg = if (serverMs == null) {
            "没能拿到网络时间（可能离线）。时钟不准会影响日志时间线与更新判断，建议在系统设置里开启「自动确定时间」。"
        } else {
            val drift = ClockDrift.driftSeconds(deviceMs, serverMs)
            if (ClockDrift.needsCalibration(deviceMs, serverMs))
                "${ClockDrift.describe(drift)}：请在系统设置里开启「使用网络提供的时区/时间」。"
            else
                "${ClockDrift.describe(drift)}：时钟正常，无需校准。"
        }
        // The date settings screen is tried first; if it cannot be started, the top-level settings
        // screen is opened, and a failure there is swallowed.
        MaterialAlertDialogBuilder(activity).setTitle("时钟校准")
            .setMessage(msg)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("去时间设置") { _, _ ->
                runCatching { activity.startActivity(Intent(android.provider.Settings.ACTION_DATE_SETTINGS)) }
                    .onFailure { runCatching { activity.startActivity(Intent(android.provider.Settings.ACTION_SETTINGS)) } }
            }
            .show()
    }

    // ================= 一键诊断报告 =================

    /**
     * 一键诊断报告：聚合 设备/版本/连接/最近操作/元素树/日志尾部 摘要，生成可复制、可分享的文本。
     * 用户贴到反馈里即可定位问题，无需来回拉日志。
     */
    fun showDiagnosticReport(activity: Activity) {
        val col = M3Kit.dialogColumn(activity)
        // The preview is built with a placeholder note and is not the copied text; both buttons
        // rebuild the report with the user's note at the time they are tapped.
        val preview = M3Kit.monoBlock(activity, 200f)
            .apply { text = DebugReport.build(activity, "（诊断报告预览，点「生成完整报告」后可复制/分享）") }
        col.addView(M3Kit.cardTitle(activity, "一键诊断报告"))
        col.addView(M3Kit.cardDesc(activity, "自动打包：设备信息 · 版本与通道 · 连接状态 · 最近操作轨迹 · 界面元素树 · 日志尾部。遇到问题时发给开发者即可定位，无需连电脑。"))
        col.addView(preview)
        val note = android.widget.EditText(activity).apply {
            hint = "补充描述（可选）：你在哪个界面做了什么？"; setTextSize(13f); setSingleLine()
        }
        col.addView(note)
        M3Kit.styleButtons(col)
        MaterialAlertDialogBuilder(activity).setTitle("诊断报告")
            .setView(ScrollView(activity).apply { addView(col) })
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("复制") { _, _ ->
                val full = DebugReport.build(activity, note.text.toString())
                copyText(activity, full)
                Toast.makeText(activity, "已复制诊断报告", Toast.LENGTH_SHORT).show()
            }
            .setNeutralButton("分享") { _, _ ->
                val full = DebugReport.build(activity, note.text.toString())
                // Sharing needs a file, so the report is saved first; a null from save shows a
                // failure toast instead of opening the share sheet.
                DebugReport.save(activity, full)?.let { shareFile(activity, it) }
                    ?: Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show()
            }
            .show()
        // This event is logged when the dialog opens, not when a report is copied or shared.
        AppLog.event("关于页", "打开一键诊断报告")
    }

    // ================= 反馈模板 =================

    /** 反馈模板：一键复制结构化模板，连同诊断报告一起发，定位最快。 */
    fun showFeedbackTemplate(activity: Activity) {
        // The template fills in the device model, the Android release and the app version name, so
        // the copied text already carries them.
        val tpl = buildString {
            append("【问题描述】（哪个界面、点什么操作、出现什么现象）\n\n")
            append("【复现步骤】1. … 2. … 3. …\n\n")
            append("【发生频率】每次 / 偶发（约几次）\n\n")
            append("【设备与版本】").append(Build.MODEL).append(" · Android ").append(Build.VERSION.RELEASE)
                .append(" · 示例 MB ").append(BuildConfig.VERSION_NAME).append("\n\n")
            append("【连接方式】蓝牙 / USB · 板载固件版本：\n\n")
            append("【已尝试】重启 App / 重连 / 重新刷机 …\n")
        }
        MaterialAlertDialogBuilder(activity).setTitle("反馈模板")
            .setMessage("复制下面的模板填写后，连同「一键诊断报告」一起发送，定位最快。")
            .setView(android.widget.TextView(activity).apply {
                text = tpl; textSize = 12f; typeface = android.graphics.Typeface.MONOSPACE
                setTextIsSelectable(true); setPadding(M3Kit.dp(activity, 20f), M3Kit.dp(activity, 12f), M3Kit.dp(activity, 20f), 0)
            })
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("复制模板") { _, _ -> copyText(activity, tpl); Toast.makeText(activity, "模板已复制", Toast.LENGTH_SHORT).show() }
            .show()
    }

    // ================= 更新通道说明 =================

    /** 通道对比说明：稳定 / 预览 / 开发适用场景。 */
    fun showChannelExplainer(activity: Activity) {
        // The channel is read from Prefs once, so the label shows the setting as it was when the
        // dialog opened.
        val ch = Prefs.getChannel(activity)
        MaterialAlertDialogBuilder(activity).setTitle("更新通道说明")
            .setMessage(
                "稳定版：经过完整验证，推荐日常使用；更新最稳、推送最慢。\n" +
                "预览版（Beta）：抢先体验新功能，可能带未完善细节；适合愿意反馈的用户。\n" +
                "开发版：开发者测试专用，含调试工具与对外接口，请勿日常使用。\n\n" +
                "当前通道：${UpdateChecker.channelLabel(ch)}。\n" +
                "切换入口：关于页 / 设置页 / 开发者页的「更新通道」下拉框，选中即生效。"
            )
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("去切换") { _, _ ->
                runCatching { activity.startActivity(Intent(activity, DeveloperActivity::class.java)) }
            }
            .show()
    }

    // ================= 权限与依赖清单 =================

    /** 列出已用权限与各功能依赖（只读展示，不改系统）。 */
    fun showDependencies(activity: Activity) {
        val col = M3Kit.dialogColumn(activity)
        // This list is fixed text and does not query which permissions are actually granted.
        val items = listOf(
            "蓝牙（BLE）" to "无线连接 micro:bit，扫描 / 连接 / 收发串口数据",
            "USB OTG" to "有线连接 micro:bit CDC 串口（无需网络）",
            "悬浮窗（SYSTEM_ALERT_WINDOW）" to "陀螺仪指针 / 模拟器 / 调试控制台悬浮窗",
            "前台服务" to "退出界面后保持指针与连接",
            "通知" to "常驻服务状态提示（可下拉停止）",
            "存储（应用私有）" to "日志 / 崩溃记录 / 诊断报告（无需存储权限）",
            "网络" to "仅用于检查更新；核心功能完全离线可用")
        items.forEach { (k, v) -> col.addView(M3Kit.infoRow(activity, k, v)); col.addView(M3Kit.divider(activity)) }
        M3Kit.styleButtons(col)
        MaterialAlertDialogBuilder(activity).setTitle("权限与依赖清单")
            .setView(ScrollView(activity).apply { addView(col) })
            .setNegativeButton(R.string.cancel, null).show()
    }

    // ================= 更新流程：失败重试入口 =================

    /**
     * 检查更新失败时给出「重试」/「打开发布页手动下载」入口，避免用户只能看转圈。
     * 仅作失败后的引导。
     */
    fun showUpdateRetry(activity: Activity, onRetry: () -> Unit) {
        // The caller supplies the retry action; this dialog only invokes onRetry and performs no
        // network check of its own.
        MaterialAlertDialogBuilder(activity).setTitle("检查更新失败？")
            .setMessage("可能是网络波动。重试会重新拉取版本信息；持续失败可打开发布页手动下载。")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("重试") { _, _ -> onRetry() }
            .setNeutralButton("打开发布页") { _, _ ->
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://releases.example/"))) }
            }
            .show()
    }

    /**
     * 构建信息：版本、构建类型、设备、系统、内置固件版本与日志目录。
     * 方便支持/开发定位当前运行环境，无需连电脑。
     */
    fun showBuildInfo(activity: Activity) {
        // The text is built once and shared by the view and the copy button, so the copied text
        // matches what is shown.
        val info = buildString {
            append("版本名：").append(BuildConfig.VERSION_NAME).append('\n')
            append("版本号：").append(BuildConfig.VERSION_CODE).append('\n')
            append("渠道：").append(UpdateChecker.channelLabel(Prefs.getChannel(activity))).append('\n')
            append("应用 ID：").append(BuildConfig.APPLICATION_ID).append('\n')
            append("构建类型：").append(BuildConfig.BUILD_TYPE).append('\n')
            append("ABI：").append(Build.SUPPORTED_ABIS.joinToString()).append('\n')
            append("设备：").append(Build.BRAND).append(' ').append(Build.MODEL).append('\n')
            append("系统：Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
            append("内置固件：MB-OS v").append(FirmwareScript.VERSION).append('\n')
            // The log directory is taken from the parent of the first log file; with no log files,
            // a dash is shown instead.
            append("日志目录：").append(AppLog.files().firstOrNull()?.parent ?: "-").append('\n')
            // Log size is truncated to whole kilobytes by integer division.
            append("日志大小：").append(AppLog.totalSize() / 1024).append(" KB\n")
        }
        val v = android.widget.TextView(activity).apply {
            text = info; textSize = 12f; typeface = android.graphics.Typeface.MONOSPACE; setTextIsSelectable(true)
            setPadding(M3Kit.dp(activity, 20f), M3Kit.dp(activity, 12f), M3Kit.dp(activity, 20f), 0)
        }
        M3Kit.styleButtons(v)
        MaterialAlertDialogBuilder(activity).setTitle("构建信息")
            .setView(ScrollView(activity).apply { addView(v) })
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("复制") { _, _ ->
                copyText(activity, info); Toast.makeText(activity, "已复制构建信息", Toast.LENGTH_SHORT).show()
            }.show()
    }

    // ================= 测试：断线演练 =================

    /**
     * 断线演练：调用连接中枢的调试注入，模拟一次意外断线，用于验证自动重连是否生效。
     */
    fun showDropDrill(activity: Activity) {
        // The drop is injected through ConnectionHub.debugSimulateDrop; this dialog performs no
        // reconnect itself, and the schedule in its message is descriptive text only.
        MaterialAlertDialogBuilder(activity).setTitle("断线演练")
            .setMessage("将模拟一次「意外断线」，用于验证指数退避自动重连是否生效。演练后连接会在 1/2/4/8… 秒内自动恢复；若始终不恢复，说明重连链路有问题。")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("开始演练") { _, _ ->
                ConnectionHub.debugSimulateDrop()
                Toast.makeText(activity, "已模拟断线，观察自动重连", Toast.LENGTH_SHORT).show()
                AppLog.event("断线演练", "触发模拟意外断线")
            }
            .show()
    }

    // ================= 全局：调试控制台开关 =================

    fun openDebugConsole(activity: Activity) {
        // Starts the service, then stores the enabled flag in Prefs; closeDebugConsole undoes both
        // steps in the same order.
        DebugConsoleService.start(activity)
        Prefs.setDebugConsole(activity, true)
    }

    fun closeDebugConsole(activity: Activity) {
        DebugConsoleService.stop(activity)
        Prefs.setDebugConsole(activity, false)
    }

    /**
     * Reads the live service state rather than the flag stored in Prefs.
     */
    fun isDebugConsoleOn(activity: Activity): Boolean = DebugConsoleService.isRunning()

    // ================= 复制 / 分享 =================

    fun copyText(ctx: Context, text: String) {
        runCatching {
            // Clipboard errors are caught and dropped without being logged.
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("示例 MB", text))
        }
    }

    fun shareFile(ctx: Context, f: java.io.File) {
        runCatching {
            // The authority is the package name plus .fileprovider, which FileProvider requires to
            // match a provider declared in the manifest; the file must also lie in a path that
            // provider exposes.
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
            val intent = Intent(Intent.ACTION_SEND).apply {
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI
                // without holding any storage permission.
                type = "text/plain"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The chooser shows the app picker each time; a provider error or a failed start is
            // logged rather than thrown.
            ctx.startActivity(Intent.createChooser(intent, "分享报告"))
        }.onFailure { AppLog.w("Stability", "分享失败", it) }
    }

    /** 一键打包日志并分享（复用 LogPackager）。 */
    fun shareLogPackage(activity: Activity) {
        // A null result from LogPackager.pack shows a failure toast; otherwise the packaged file
        // is passed to shareFile.
        val r = LogPackager.pack(activity)
        if (r == null) android.widget.Toast.makeText(activity, "打包失败（无日志？）", android.widget.Toast.LENGTH_SHORT).show()
        else shareFile(activity, r.file)
    }

    // ================= 前后状态差分 =================

    /** 解析 key=value 形式的状态快照，并列出前后两份快照之间的变化。 */
    object SnapshotDiff {
        /**
         * Lines are trimmed, and only those containing '=' are kept. The key is everything before
         * the first '=' and the value everything after it, so a=b=c gives key a and value b=c.
         * Duplicate keys keep the last occurrence, and a line such as =x yields an empty key.
         */
        fun parse(text: String): Map<String, String> =
            text.lineSequence().map { it.trim() }.filter { it.contains('=') }
                .associate { line ->
                    val i = line.indexOf('=')
                    line.substring(0, i).trim() to line.substring(i + 1).trim()
                }

        /**
         * Reports removals and changes in the old snapshot's key order, then additions in the new
         * snapshot's order; identical snapshots give an empty string. For example, old x=1, y=2
         * against new x=3, z=4 gives a change line for x from 1 to 3, a removal line for y, then
         * an addition line for z.
         */
        fun diff(oldText: String, newText: String): String {
            val a = parse(oldText)
            val b = parse(newText)
            val sb = StringBuilder()
            a.forEach { (k, v) ->
                val nv = b[k]
                if (nv == null) sb.append("− $k 已消失（原 $v）\n")
                else if (nv != v) sb.append("~ $k：$v → $nv\n")
            }
            b.forEach { (k, v) -> if (!a.containsKey(k)) sb.append("+ $k 新增（$v）\n") }
            // The final trim drops the newline after the last entry.
            return sb.toString().trim()
        }
    }
}
