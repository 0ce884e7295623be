/*
 * Turns a text tune into a list of notes, each with a frequency and a beat length, and maps each
 * note to a play time in milliseconds. parse reads tokens left to right and carries the octave and
 * denominator forward from earlier tokens. durMs is then applied to each Note that parse returns.
 */
package com.cyberia.mbos.ui

import kotlin.math.pow

// 简易乐谱解析：语法 <音名><可选#/b><八度>[:<分母>]，r 为休止；八度与时值省略时沿用上一个。
object TuneParser {

    /**
     * Each value is the letter's semitone offset above the C one octave lower, so (oct + 1) * 12 +
     * off - 12 gives the standard MIDI number.
     */
    private val OFFSETS = mapOf('c' to 12, 'd' to 14, 'e' to 16, 'f' to 17, 'g' to 19, 'a' to 21, 'b' to 23)

    val EXAMPLES: List<Pair<String, String>> = listOf(
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
    )

    data class Note(val freqHz: Double, val beats: Double, val rest: Boolean)

    // 时值分母 4 对应一拍；频率按 A4 = 440Hz 的十二平均律计算。
    fun parse(tune: String): List<Note> {
        var duty = 4
        var oct = 4
        val out = mutableListOf<Note>()
        for (tok in tune.split(*charArrayOf())) {
            val t = tok.trim().lowercase()
            if (t.isEmpty()) continue
            // The letter is always the first character, so a token starting with b is the note B.
            // Only a b in second position means flat: bb3 is B-flat 3.
            val letter = t[0]
            var i = 1
            var acc = 0
            if (i < t.length && (t[i] == '#' || t[i] == 'b')) {
                acc = if (t[i] == '#') 1 else -1
                i++
            }
            // Each digit overwrites oct, so c45 ends in octave 5. Octave and duty keep their new
            // values even when the token is skipped further down.
            while (i < t.length && t[i].isDigit()) {
                oct = t[i] - '0'
                i++
            }
            if (i < t.length && t[i] == ':') {
                val n = t.substring(i + 1).trim().toIntOrNull()
                if (n != null && n > 0) duty = n
            }
            if (letter == 'r') {
                out.add(Note(0.0, 4.0 / duty, true))
                continue
            }
            val off = OFFSETS[letter] ?: continue
            // For a4 this is 5*12 + 21 - 12 = 69, which gives 440 Hz. For c4 it is 60, about 261.6
            // Hz.
            val midi = (oct + 1) * 12 + off - 12 + acc
            out.add(Note(440.0 * 2.0.pow((midi - 69) / 12.0), 4.0 / duty, false))
        }
        return out
    }

    // 一拍 = 500ms（120 BPM）；非休止音符缩短 10ms 留出间隙，最短 30ms。
    const val BEAT_MS = 500.0

    fun durMs(note: Note): Int {
        val raw = (note.beats * BEAT_MS).toInt()
        return if (note.rest) raw else (raw - 10).coerceAtLeast(30)
    }
}
