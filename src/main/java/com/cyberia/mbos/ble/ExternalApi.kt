/*
 * Handles external calls by method name once the external API preference is on: "status" reports
 * the injected connection check, and "send" wraps a line with the protocol and pushes it through
 * the injected sender. Every outcome is a Result, which toBundle turns into a Bundle with ok,
 * reason and sent keys.
 */
package com.cyberia.mbos.ble

import android.content.Context
import android.os.Bundle
import com.cyberia.mbos.R
import com.cyberia.mbos.ui.Protocol
import com.cyberia.mbos.util.Prefs

/**
 * 对外 API 的处理点。
 * 宿主通过函数参数注入「是否已连接」与「发送一行」。
 */
object ExternalApi {

    data class Result(val ok: Boolean, val reason: String, val sent: String)

    fun dispatch(
        ctx: Context,
        method: String,
        arg: String?,
        isConnected: () -> Boolean,
        send: (String) -> Boolean,
    ): Result {
        // 来源开关：未打开就不对外暴露
        if (!Prefs.isExtApiEnabled(ctx)) {
            return Result(false, ctx.getString(R.string.ext_api_disabled), "")
        }
        return when (method) {
            "status" -> Result(true, if (isConnected()) "已连接" else "未连接", "")
            "send" -> {
                // A null argument becomes empty, so it fails the blank check below.
                val line = arg.orEmpty()
                if (line.isBlank()) return Result(false, "指令为空", "")
                // The connection is checked before wrapping, so nothing is built or sent while
                // disconnected.
                if (!isConnected()) return Result(false, "未连接开发板，无法发送", "")
                val payload = Protocol.custom(line)
                val ok = send(payload)
                // sent carries the trimmed wrapped payload even when the send callback returns
                // false.
                Result(ok, if (ok) "已发送" else "发送失败", payload.trim())
            }
            else -> Result(false, "未知方法：$method（支持 send / status）", "")
        }
    }

    fun toBundle(r: Result): Bundle = Bundle().apply {
        putBoolean("ok", r.ok)
        putString("reason", r.reason)
        putString("sent", r.sent)
    }
}
