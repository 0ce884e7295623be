/*
 * Contract for a micro:bit link: connect with a listener that then receives incoming data and
 * state changes, send lines, disconnect, and report connection status, address and type.
 */
package com.cyberia.mbos.ble

import android.content.Context

/**
 * 与 micro:bit 的连接抽象。
 */
interface MicrobitConnection {
    /** 收到数据与连接状态变化的回调。 */
    interface Listener {
        fun onData(data: String)
        fun onState(state: ConnState)
    }

    /** 开始连接目标。 */
    fun connect(context: Context, listener: Listener)

    /** 主动断开。 */
    fun disconnect()

    /** 发送一行；返回是否发送成功。 */
    fun send(line: String): Boolean

    fun isConnected(): Boolean

    /** 目标地址；默认 null。 */
    fun getAddress(): String? = null

    /** 连接类型。 */
    val type: String
}
