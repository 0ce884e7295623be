/*
 * Hands a packaged log bundle, or only a text summary, to another app through the system share
 * sheet. sendByEmail and sharePackage ask LogPackager.pack for a file, turn it into a content URI
 * through FileProvider, and build an ACTION_SEND intent whose MIME type follows the package
 * format. shareText skips packing. Every path ends in launch, which wraps the intent in a chooser.
 */
package com.cyberia.mbos.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/**
 * 通过「系统分享面板」发送日志包。
 *
 * - 使用 ACTION_SEND chooser，预填收件人 [LOG_EMAIL]、主题与正文。
 * - 附件通过 FileProvider content:// 提供。
 */
object LogMailer {

    const val LOG_EMAIL = "app-logs@feedback.example"

    /**
     * 触发「发送到邮箱」流程：打包日志 → 启动分享面板。
     *
     * - 优先使用 FileProvider content:// 附件；
     * - 如果 FileProvider 授权失败，则不带附件，仅发送正文摘要（含最近 30 行日志）。
     */
    fun sendByEmail(ctx: Context) {
        val result = LogPackager.pack(ctx)
        if (result == null) {
            Toast.makeText(ctx, "暂无日志可发送", Toast.LENGTH_SHORT).show()
            return
        }
        // getUriForFile throws when the file is outside the paths configured for this authority;
        // runCatching turns that into null so the intent still goes out with only the text body.
        val uri = runCatching { fileUri(ctx, result.file) }.getOrNull()
        // 使用 ACTION_SEND（chooser 形式），由用户选择邮箱应用
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = if (result.format == "zip") "application/zip" else "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(LOG_EMAIL))
            putExtra(Intent.EXTRA_SUBJECT, subject(ctx))
            putExtra(Intent.EXTRA_TEXT, LogPackager.emailBody(ctx))
            if (uri != null) putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without holding its own permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (uri == null) {
            AppLog.w("LogMailer", "FileProvider 授权失败，改为发送正文摘要")
        }
        launch(ctx, intent)
    }

    /** 通用分享面板（不预填收件人） */
    fun sharePackage(ctx: Context) {
        val result = LogPackager.pack(ctx) ?: run {
            Toast.makeText(ctx, "暂无日志可分享", Toast.LENGTH_SHORT).show()
            return
        }
        val uri = runCatching { fileUri(ctx, result.file) }.getOrNull()
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = if (result.format == "zip") "application/zip" else "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject(ctx))
            putExtra(Intent.EXTRA_TEXT, LogPackager.emailBody(ctx))
            if (uri != null) putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        launch(ctx, intent)
    }

    /** 纯文本分享（不打包，仅正文） */
    fun shareText(ctx: Context) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject(ctx))
            putExtra(Intent.EXTRA_TEXT, LogPackager.emailBody(ctx))
        }
        launch(ctx, intent)
    }

    // ----------------- 内部辅助 -----------------
    private fun subject(ctx: Context): String =
        "[灵逸 MB 日志] v4.2.7-dev · ${Build.MODEL} · 崩溃 ${CrashLog.count()} 次"

    /**
     * The authority is the package name plus ".fileprovider", so it must match the provider
     * declared for this app, or callers drop the attachment.
     */
    private fun fileUri(ctx: Context, f: File): Uri =
        FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)

    /** 包裹 chooser 启动，并 grant 临时 URI 读取；失败时 Toast 提示 */
    private fun launch(ctx: Context, intent: Intent) {
        // NEW_TASK lets startActivity work when ctx is not an Activity; the read grant is repeated
        // on the chooser so it reaches the chosen app.
        val chooser = Intent.createChooser(intent, "发送日志")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A start failure, such as no app handling ACTION_SEND, is logged and shown as a toast
        // instead of reaching the caller.
        runCatching { ctx.startActivity(chooser) }.onFailure {
            AppLog.e("LogMailer", "唤起分享失败", it)
            Toast.makeText(ctx, "没有可用的发送应用", Toast.LENGTH_SHORT).show()
        }
    }
}
