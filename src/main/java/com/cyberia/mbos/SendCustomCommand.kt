/*
 * Sends the trimmed input as a custom command, with a toast for blank input, for success, or for
 * no connection.
 */
package com.cyberia.mbos

import android.widget.EditText
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ui.Protocol

    internal class SendCustomCommand(
        private val input: EditText,
        private val window: DebugFloatingWindow
    ) : () -> Unit {
        override fun invoke() {
            val line = input.text.toString().trim()
            if (line.isEmpty()) window.callbacks.onToast("请输入指令")
            else {
                // A false result from send is reported as not connected.
                val ok = ConnectionHub.send(Protocol.custom(line))
                window.callbacks.onToast(if (ok) "已发送：$line" else "未连接，发送失败")
            }
        }
    }
