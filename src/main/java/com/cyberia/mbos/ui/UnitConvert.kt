/*
 * Converts a value between two units of one kind. Length and weight scale through a base-unit
 * factor, and temperature makes a round trip through Celsius. fmt then picks a display format from
 * the size of the result.
 */
package com.cyberia.mbos.ui

// 单位换算纯逻辑：长度、重量按基准单位因子换算；温度经摄氏度中转。
object UnitConvert {

    enum class Kind(val label: String, val units: List<String>) {
        LENGTH("", listOf("", "", "", "", "", "")),
        WEIGHT("", listOf("", "", "", "", "", "")),
        TEMP("", listOf("", "", "")),
    }

    // 长度基准：米
    private fun factor(kind: Kind, unit: String): Double = when (kind) {
        // A unit name not listed here falls back to 1.0, so it is treated as the base unit instead
        // of being rejected.
        Kind.LENGTH -> when (unit) {
            "毫米" -> 0.001
            "厘米" -> 0.01
            "米" -> 1.0
            "千米" -> 1000.0
            "英寸" -> 0.0254
            "英尺" -> 0.3048
            else -> 1.0
        }
        // 重量基准：千克
        Kind.WEIGHT -> when (unit) {
            "毫克" -> 1e-6
            "克" -> 0.001
            "千克" -> 1.0
            "吨" -> 1000.0
            "磅" -> 0.45359237
            "盎司" -> 0.028349523125
            else -> 1.0
        }
        // convert sends TEMP to the Celsius helpers before it reaches this factor, so this value
        // is not used in that path.
        Kind.TEMP -> 1.0
    }

    // 温度摄氏锚点
    private fun toCelsius(unit: String, v: Double): Double? = when (unit) {
        "摄氏度 °C" -> v
        "华氏度 °F" -> (v - 32) / 1.8
        "开尔文 K" -> v - 273.15
        else -> null
    }

    private fun fromCelsius(unit: String, c: Double): Double? = when (unit) {
        "摄氏度 °C" -> c
        "华氏度 °F" -> c * 1.8 + 32
        "开尔文 K" -> c + 273.15
        else -> null
    }

    /**
     * Returns null only when a temperature unit is unknown. For example, 212 °F becomes 100 °C,
     * then 373.15 K. For length, 12 inches becomes 0.3048 m, and dividing by 0.3048 gives 1 foot.
     */
    fun convert(kind: Kind, from: String, to: String, value: Double): Double? {
        if (kind == Kind.TEMP) {
            val c = toCelsius(from, value) ?: return null
            return fromCelsius(to, c)
        }
        val base = factor(kind, from) * value
        return base / factor(kind, to)
    }

    // 按数值量级选择展示格式，中间量级去掉末尾的零。
    fun fmt(v: Double): String {
        val a = kotlin.math.abs(v)
        return when {
            a == 0.0 -> "0"
            a >= 1e9 || a < 1e-6 -> "".format(java.util.Locale.US, v)
            a >= 100 -> "".format(java.util.Locale.US, v)
            else -> "".format(java.util.Locale.US, v).trimEnd('0').trimEnd(*charArrayOf())
        }
    }
}
