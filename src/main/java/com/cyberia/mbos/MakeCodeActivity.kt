/*
 * Guides the user to make a program in one of two ways: opening MakeCode in a browser, or
 * launching CustomFlashActivity with a flag asking it to open the hex file picker at once. Both
 * launches run inside runCatching, so a failure shows a long snackbar instead of crashing.
 */
package com.cyberia.mbos

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.material.snackbar.Snackbar
import com.cyberia.mbos.databinding.ActivityMakecodeBinding

/**
 * “制作程序”引导页：打开 Microsoft MakeCode（makecode.microbit.org），
 * 或跳到“自定义烧录”选择 .hex 文件。
 */
class MakeCodeActivity : BaseActivity() {

    private lateinit var binding: ActivityMakecodeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMakecodeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.btnOpenMakecode.setOnClickListener { openMakecode() }
        binding.btnFlashHex.setOnClickListener { openHexFlash() }
    }

    /** 用浏览器打开 MakeCode */
    private fun openMakecode() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(MAKECODE_URL)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // startActivity throws when no installed app can handle the view intent, and that is
        // caught here.
        runCatching { startActivity(intent) }
            .onFailure { Snackbar.make(binding.root, R.string.makecode_open_failed, Snackbar.LENGTH_LONG).show() }
    }

    /** 跳到“自定义烧录”并直接弹出 .hex 文件选择 */
    private fun openHexFlash() {
        val intent = Intent(this, CustomFlashActivity::class.java).apply {
            putExtra(EXTRA_AUTO_PICK_HEX, true)
        }
        runCatching { startActivity(intent) }
            .onFailure { Snackbar.make(binding.root, R.string.makecode_open_failed, Snackbar.LENGTH_LONG).show() }
    }

    companion object {
        const val MAKECODE_URL = "https://makecode.microbit.org/"
        /**
         * Boolean extra key sent to the custom flash screen; openHexFlash sets it to true.
         */
        const val EXTRA_AUTO_PICK_HEX = "com.cyberia.mbos.AUTO_PICK_HEX"
    }
}
