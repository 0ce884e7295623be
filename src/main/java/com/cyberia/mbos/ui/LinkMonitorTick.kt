/*
 * Returns the constant 500L on every call; it has no state or input.
 */
package com.cyberia.mbos.ui

internal object LinkMonitorTick : () -> Long { // 连接状态刷新节奏
    override fun invoke(): Long = 500L
}
