package com.cyberia.mbos.ble

/** 读取判定结果：连续失败次数、是否空闲、是否已断开 */
data class ReadVerdict(val failStreak: Int, val idle: Boolean, val disconnected: Boolean)
