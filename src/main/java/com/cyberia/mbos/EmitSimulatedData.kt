/*
 * Passes the trimmed receive-field text to ConnectionHub.debugEmitData, with a toast prompting for
 * blank input or confirming the emit.
 */
package com.cyberia.mbos

import android.widget.EditText
import com.cyberia.mbos.ble.ConnectionHub

    internal class EmitSimulatedData(
        private val rxInput: EditText,
        private val window: DebugFloatingWindow
    ) : () -> Unit {
        override fun invoke() {
            val line = rxInput.text.toString().trim()
            if (line.isEmpty()) window.callbacks.onToast("请输入模拟数据")
            else {
                // No connection result is checked here, so the confirmation always follows.
                ConnectionHub.debugEmitData(line)
                window.callbacks.onToast("已广播：$line")
            }
        }
    }
