/*
 * Shows the app's open-source license screen. On creation a notice read from the licenses asset
 * folder is displayed. One button opens the full license text in a scrollable dialog, and another
 * copies that text to the clipboard. Each action rereads the asset through readAsset, so no text
 * is kept between taps.
 */
package com.cyberia.mbos

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.cyberia.mbos.databinding.ActivityLicenseBinding

/** 开源许可证展示页 */
class LicenseActivity : BaseActivity() {

    private lateinit var binding: ActivityLicenseBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLicenseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.tvNotice.text = readAsset("notice.txt")

        binding.btnViewFull.setOnClickListener { showFullText() }
        binding.btnCopyLicense.setOnClickListener { copyLicense() }
    }

    /**
     * Opens licenses/<name> from the assets and reads it whole. Any failure, such as a missing
     * file, yields a placeholder message naming the file instead of throwing, so callers always
     * get a string.
     */
    private fun readAsset(name: String): String = runCatching {
        assets.open("licenses/$name").bufferedReader().use { it.readText() }
    }.getOrElse { "（无法读取 $name）" }

    private fun showFullText() {
        val tv = TextView(this).apply {
            text = readAsset("mit.txt")
            textSize = 12f
            typeface = android.graphics.Typeface.MONOSPACE
            setTextIsSelectable(true)
            setPadding(28, 20, 28, 20)
        }
        // The text view is wrapped in a scroll container so a long license can still be scrolled
        // inside the dialog.
        val sv = androidx.core.widget.NestedScrollView(this).apply { addView(tv) }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.license_full_title)
            .setView(sv)
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun copyLicense() {
        val text = readAsset("mit.txt")
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is the license title string. The copied text is the placeholder message
        // if the asset could not be read.
        cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.license_title), text))
        Snackbar.make(binding.root, R.string.license_copied, Snackbar.LENGTH_SHORT).show()
    }
}
