package com.cyberia.mbos.util

/**
 * 指针/按键行为配置。
 */
data class PointerProfile(
    /** 灵敏度 */
    val sens: Float = 1.0f,
    val btnA: String = "tap",
    val btnB: String = "drag",
    /** 滚轮模式 */
    val scrollMode: Boolean = false,
    /** 死区 */
    val deadzone: Float = 0.0f,
    /** 平滑 */
    val smoothing: Float = 0.0f,
    /** 曲线类型，默认 linear */
    val curve: String = "linear",
    val autoRecenter: Boolean = false,
)
