package com.cyberia.mbos.ui

/**
 * 国际摩斯电码（字母 A-Z、数字 0-9；其他字符略过）。
 *
 * 时序按 PARIS 标准：1 单位 = 1200 / WPM 毫秒；点 1、划 3、
 * 符号间隔 1、字母间隔 3、单词间隔 7 单位。
 */
object Morse {

    /** 一拍的种类：点、划（发声）或间隔（静音） */
    enum class Kind { DOT, DASH, GAP }

    /** 一拍：种类 + 时长（毫秒） */
    data class Beat(val kind: Kind, val ms: Long)

    private val TABLE: Map<Char, String> = mapOf(
        'A' to ".-", 'B' to "-...", 'C' to "-.-.", 'D' to "-..", 'E' to ".", 'F' to "..-.",
        'G' to "--.", 'H' to "....", 'I' to "..", 'J' to ".---", 'K' to "-.-", 'L' to ".-..",
        'M' to "--", 'N' to "-.", 'O' to "---", 'P' to ".--.", 'Q' to "--.-", 'R' to ".-.",
        'S' to "...", 'T' to "-", 'U' to "..-", 'V' to "...-", 'W' to ".--", 'X' to "-..-",
        'Y' to "-.--", 'Z' to "--..",
        '0' to "-----", '1' to ".----", '2' to "..---", '3' to "...--", '4' to "....-",
        '5' to ".....", '6' to "-....", '7' to "--...", '8' to "---..", '9' to "----.",
    )

    /** 单位时长（毫秒）：WPM 至少按 1 计 */
    fun unitMs(wpm: Int): Long = 1200L / wpm.coerceAtLeast(1)

    /** 按单词切开，每词只留可编码的字符；空词丢弃 */
    private fun words(text: String): List<List<String>> =
        text.uppercase().split(Regex("\\s+"))
            .map { w -> w.mapNotNull { TABLE[it] } }
            .filter { it.isNotEmpty() }

    /**
     * 文本 → 带间隔的拍序列。每个点 / 划后面跟着它自己的间隔拍（末尾不留间隔），
     * 播放端逐拍处理即可得到正确节奏。
     */
    fun beats(text: String, wpm: Int): List<Beat> {
        val u = unitMs(wpm)
        val out = ArrayList<Beat>()
        words(text).forEachIndexed { wi, word ->
            if (wi > 0) out.add(Beat(Kind.GAP, 7 * u))
            word.forEachIndexed { ci, code ->
                if (ci > 0) out.add(Beat(Kind.GAP, 3 * u))
                code.forEachIndexed { si, sym ->
                    if (si > 0) out.add(Beat(Kind.GAP, u))
                    out.add(if (sym == '.') Beat(Kind.DOT, u) else Beat(Kind.DASH, 3 * u))
                }
            }
        }
        return out
    }

    /** 文本 → 预览串：点「·」划「—」，字母间空格，单词间「 / 」 */
    fun encode(text: String): String =
        words(text).joinToString(" / ") { word ->
            word.joinToString(" ") { code -> code.map { if (it == '.') '·' else '—' }.joinToString("") }
        }
}
