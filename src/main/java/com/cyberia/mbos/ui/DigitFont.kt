/*
 * Turns text into a 5-row boolean grid of 3×5 bitmap glyphs; render() reads every cell through
 * glyph(), so unknown characters draw as the dash, and has() tells callers beforehand whether a
 * glyph exists.
 */
package com.cyberia.mbos.ui

/**
 * 3×5 位图数字字库（纯数据、无 UI 依赖）。
 *
 * 仅含 0-9、-、.；未登记字符回退为 -。
 */
object DigitFont {

    /** 5 行 × 3 列字模；字符 → 行（top→bottom）。 */
    private val GLYPHS: Map<Char, List<String>> = mapOf(
        '0' to listOf("111", "101", "101", "101", "111"),
        '1' to listOf("010", "110", "010", "010", "111"),
        '2' to listOf("111", "001", "111", "100", "111"),
        '3' to listOf("111", "001", "111", "001", "111"),
        '4' to listOf("101", "101", "111", "001", "001"),
        '5' to listOf("111", "100", "111", "001", "111"),
        '6' to listOf("111", "100", "111", "101", "111"),
        '7' to listOf("111", "001", "001", "001", "001"),
        '8' to listOf("111", "101", "111", "101", "111"),
        '9' to listOf("111", "101", "111", "001", "111"),
        '-' to listOf("000", "000", "111", "000", "000"),
        '.' to listOf("000", "000", "000", "000", "010"),
    )

    /** 可渲染的数字字符（0-9），按字符序。 */
    val DIGITS: List<Char> get() = GLYPHS.keys.filter { it.isDigit() }.sorted()

    /** 字符点阵（5 行字符串，top→bottom）；未登记字符回退为 -。 */
    fun glyph(c: Char): List<String> = GLYPHS[c] ?: GLYPHS['-']!!

    fun has(c: Char): Boolean = c in GLYPHS

    /**
     * 把文本按本字库渲染为 5 行亮点网格。
     *
     * 布局：4 列槽位（3 列字模 + 第 4 列留白作字间距）；空格被忽略；
     * 未登记字符按 glyph 回退语义渲染为 -。空串/全空格退化为单个 -。
     */
    fun render(text: String): Array<BooleanArray> {
        // At least one character is kept, so the column count below never goes negative.
        val raw = text.filter { it != ' ' }.ifEmpty { "-" }
        // Three glyph columns per character plus one gap between neighbours, with no trailing gap:
        // "12" gives 2*3+1 = 7 columns.
        val cols = raw.length * 3 + (raw.length - 1)
        val rows = Array(5) { BooleanArray(0) }
        for (row in 0 until 5) {
            rows[row] = BooleanArray(cols) { x ->
                val ci = x / 4
                // Column x maps to character x/4 at offset x%4; offset 3 is the gap (x=5 →
                // character 1, column 1).
                val cx = x % 4
                cx != 3 && ci < raw.length && glyph(raw[ci]).getOrNull(row)?.getOrNull(cx) == '1'
            }
        }
        return rows
    }
}
