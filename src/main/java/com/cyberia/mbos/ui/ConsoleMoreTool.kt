/*
 * Shows a torch dialog that lights the 5×5 matrix at brightness 9 in one of three modes: steady,
 * strobe or a looping SOS. A background thread sets the timing and posts each frame to the UI
 * thread, which sends the brightness and show or clear lines. The local vars mode, on and worker
 * are shared by the chips, the button, the thread and the dismiss callback. startWorker stops any
 * earlier thread before starting a new one, and dismissing the dialog stops it.
 */
package com.cyberia.mbos.ui

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.cyberia.mbos.MainActivity

/**
 * Nothing opens unless requireConnected returns true.
 */
fun MainActivity.openTorch() {
    if (!requireConnected()) return

    // Index into the chip labels below: 0 is steady, 1 is strobe, and any other value runs SOS.
    var mode = 0
    var on = false
    var worker: Thread? = null
    val tvState = bigReadout(this, "已关闭")
    val tvSub = labelText(this, "把 5×5 点阵当灯用，自动拉满亮度")
        .apply { gravity = Gravity.CENTER }
    val modeGroup = ChipGroup(this).apply { isSingleSelection = true }
    // This is lateinit because startWorker refers to the button before it is built inside root;
    // the button is assigned before any click can reach startWorker.
    lateinit var btn: MaterialButton

    // Clearing worker lets the old thread's final cleanup run, and the interrupt wakes it from
    // sleep at once instead of after its current delay.
    fun stopWorker() {
        on = false
        worker?.interrupt()
        worker = null
    }

    fun startWorker() {
        stopWorker()
        on = true
        btn.text = "关灯"
        tvState.text = "点亮中"
        worker = Thread {
            // The worker field is this thread's token: once stopWorker or a mode change has replaced
            // it, a frame it posted late is dropped instead of overwriting the new state.
            val me = Thread.currentThread()
            try {
                when (mode) {
                    0 -> { // 常亮
                        runOnUiThread {
                            if (worker !== me) return@runOnUiThread
                            sendLine(Protocol.brightness(9))
                            sendLine(Protocol.show(fullOn()))
                        }
                        // Steady mode sends a single frame and then only idles until on turns
                        // false or the thread is interrupted.
                        while (on) Thread.sleep(120)
                    }
                    1 -> { // 爆闪
                        var lit = false
                        while (on) {
                            lit = !lit
                            runOnUiThread {
                                if (worker !== me) return@runOnUiThread
                                sendLine(Protocol.brightness(9))
                                sendLine(if (lit) Protocol.show(fullOn()) else Protocol.clear())
                            }
                            // Lit for 90 ms and dark for 60 ms gives one 150 ms strobe cycle.
                            Thread.sleep(if (lit) 90 else 60)
                        }
                    }
                    else -> { // SOS 循环：··· --- ···
                        while (on) {
                            for ((lit, ms) in SOS_MORSE) {
                                // Checking on between steps lets a stop take effect mid-pattern
                                // rather than after the whole SOS.
                                if (!on) break
                                runOnUiThread {
                                    if (worker !== me) return@runOnUiThread
                                    sendLine(Protocol.brightness(9))
                                    sendLine(if (lit) Protocol.show(fullOn()) else Protocol.clear())
                                }
                                Thread.sleep(ms)
                            }
                        }
                    }
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that the exception cleared.
                Thread.currentThread().interrupt()
            }
            // Runs however the loop ended. It clears the matrix and resets the labels, skipped if
            // the activity is already destroyed or a new worker has taken over (a mode change
            // while lit).
            runOnUiThread {
                if (!isDestroyed && worker == null) {
                    sendLine(Protocol.clear())
                    tvState.text = "已关闭"
                    btn.text = "开灯"
                }
            }
        }
        worker?.start()
    }

    val root = M3Kit.dialogRoot(this).apply {
        addView(modeGroup)
        addView(tvState)
        addView(tvSub)
        btn = MaterialButton(this@openTorch).apply {
            text = "开灯"
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = M3Kit.dp(this@openTorch, 12) }
            setOnClickListener {
                // Turning off clears the matrix and labels right away instead of waiting for the
                // worker's posted cleanup.
                if (on) {
                    stopWorker()
                    sendLine(Protocol.clear())
                    tvState.text = "已关闭"
                    btn.text = "开灯"
                } else {
                    startWorker()
                }
            }
        }
        addView(btn)
        addView(hintText(this@openTorch, "常亮适合补光/找东西；爆闪引人注意；SOS 按国际摩斯码 ...---... 循环闪烁。关灯后点阵清空。"))
    }

    listOf(
        "常亮",
        "爆闪",
        "SOS 求救"
    ).forEachIndexed { i, label ->
        modeGroup.addView(Chip(this).apply {
            text = label
            isCheckable = true
            isChecked = mode == i
            setOnClickListener {
                mode = i
                // While lit, a new mode restarts the worker; while off, the choice is only stored
                // for the next start.
                if (on) startWorker()
            }
        })
    }

    // Dismissing the dialog stops the worker, so the matrix is cleared by its cleanup.
    showFeatureDialog(root, "手电筒") { stopWorker() }
}

// 国际摩斯电码 SOS：每项 = (点亮?, 持续ms)
private val SOS_MORSE: List<Pair<Boolean, Long>> = buildList {
    fun dot() { add(true to 200L); add(false to 120L) }
    fun dash() { add(true to 600L); add(false to 120L) }
    repeat(3) { dot() }     // S ···
    add(false to 240L)
    repeat(3) { dash() }    // O ---
    add(false to 240L)
    repeat(3) { dot() }     // S ···
    add(false to 900L)      // 词间停顿再循环
}
