/*
 * Turns an UpdateChecker.Info into a Material dialog that offers to open an update link. The title
 * depends on the channel. The message names the remote version only when it differs from the local
 * one. The positive button opens the first non-blank URL in a fixed order.
 */
package com.cyberia.mbos.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cyberia.mbos.R

/** 弹出更新提示，引导前往更新页。 */
object UpdateDialog {
    fun show(activity: Activity, info: UpdateChecker.Info) {
        // Info arrives asynchronously, so the activity may already be closing; building a dialog
        // on it then would fail.
        if (activity.isFinishing || activity.isDestroyed) return
        // Only preview gets its own title; dev and stable share the default one.
        val title = if (info.channel == UpdateChecker.CHANNEL_PREVIEW)
            R.string.update_title_preview else R.string.update_title
        MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setMessage(
                if (info.remoteVersionName.isNotBlank() && info.remoteVersionName != UpdateChecker.currentVersionName())
                    "发现新版本 ${info.remoteVersionName}（本地 v${UpdateChecker.currentVersionName()}）。\n${info.notes}"
                else "发现新版本，建议前往更新以获取最新修复与优化。\n${info.notes}"
            )
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.update_go) {
                _, _ ->
                val target = info.pageUrl.ifBlank {
                    info.apkUrl.ifBlank { UpdateChecker.PAGE_URL }
                }
                // Failures such as no app able to handle the URL are swallowed, leaving the dialog
                // to close quietly.
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target))) }
                // Makes the listener lambda end in Unit instead of the runCatching Result.
                Unit
            }
            .show()
    }
}
