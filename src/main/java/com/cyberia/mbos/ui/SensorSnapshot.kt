package com.cyberia.mbos.ui

/**
 * 一次传感器轮询的快照。
 * 数值字段解析失败则置 null；[g] 缺失或为 "none" 时置 null。
 */
data class SensorSnapshot(
    val a: Boolean,
    val b: Boolean,
    val t: Double?,
    val l: Int?,
    val x: Int?,
    val y: Int?,
    val z: Int?,
    val c: Int?,
    val g: String?,
)
