/*
 * Turns named note strings into Note lists. tune and has look a name up in TUNES without regard to
 * case. parse splits a string into tokens and turns each into a frequency and tick pair. Octave
 * and duration carry over from one token to the next, so each token only states what changes.
 */
package com.cyberia.mbos.util

import kotlin.math.pow

object Melodies {
    /**
     * MIDI number of A4, the 440 Hz reference that parse measures every note's distance from.
     */
    private const val MIDI_A4 = 69
    private const val DEFAULT_OCTAVE = 4
    private const val DEFAULT_DURATION = 4
    /**
     * Milliseconds per tick; Note.durMs multiplies ticks by this, so the default 4 ticks last 500
     * ms.
     */
    const val TICK_MS = 125.0

    /**
     * Semitone number of each natural letter in octave 0, counted like MIDI (c = 12); parse adds
     * the octave separately, so these stay octave-free.
     */
    private val NOTE_OFFSET = mapOf(
        'c' to 12, 'd' to 14, 'e' to 16, 'f' to 17,
        'g' to 19, 'a' to 21, 'b' to 23
    )

    /**
     * Keys are all upper case, which tune and has rely on when they uppercase the requested name.
     */
    private val TUNES: Map<String, String> = mapOf(
        "DADADADUM" to "r4:2 g g g eb:8 r:2 f f f d:8",
        "ENTERTAINER" to
                "d4:1 d# e c5:2 e4:1 c5:2 e4:1 c5:3 c:1 d d# e c d e:2 " +
                "b4:1 d5:2 c:4",
        "PRELUDE" to
                "c4:1 e g c5 e g4 c5 e c4 e g c5 e g4 c5 e " +
                "c4 d g d5 f g4 d5 f " +
                "c4 d g d5 f g4 d5 f " +
                "b3 d4 g d5 f g4 d5 f " +
                "b3 d4 g d5 f g4 d5 f " +
                "c4 e g c5 e g4 c5 e " +
                "c4 e g c5 e g4 c5 e",
        "ODE" to
                "e4 e f g g f e d c c d e e:6 d:2 d:8 " +
                "e:4 e f g g f e d c c d e d:6 c:2 c:8",
        "NYAN" to
                "f#5:2 g# c#:1 d#:2 b4:1 d5:1 c# b4:2 b c#5 d d:1 c# b4:1 c#5:1 d# f# " +
                "g# d# f# c# d b4 c#5 b4 d#5:2 f# g#:1 d# f# c# d# b4 d5 d# d " +
                "c# b4 c#5 d:2 b4:1 c#5 d# f# c# d " +
                "c# b4 c#5:2 b4 c#5 b4 f#:1 g# b:2 f#:1 g# b " +
                "c#5 d# b4 e5 d# e f# b4:2 b f#:1 g# b " +
                "f# e5 d# c# b4 f# d# e f# b:2 f#:1 g# b:2 f#:1 g# b " +
                "b c#5 d# b4 f# g# f# b:2 b:1 a# b f# g# b e5 " +
                "d# e f# b4:2 c#5",
        "RINGTONE" to "c4:1 d e:2 g d:1 e f:2 a e:1 f g:2 b c5:4",
        "FUNK" to
                "c2:2 c d# c:1 f:2 c:1 f:2 f# g " +
                "c c g c:1 f#:2 c:1 f#:2 f d#",
        "BLUES" to
                "c2:2 e g a a# a g e c2:2 e g a a# a g e " +
                "f a c3 d d# d c a2 c2:2 e g a a# a g e g " +
                "b d3 f f2 a c3 d# c2:2 e g e g f e d",
        "BIRTHDAY" to
                "c4:3 c:1 d:4 c:4 f e:8 c:3 c:1 d:4 c:4 g f:8 " +
                "c:3 c:1 c5:4 a4 f e d a#:3 a#:1 a:4 f g f:8",
        "WEDDING" to
                "c4:4 f:3 f:1 f:8 c:4 g:3 e:1 f:8 " +
                "c:4 f:3 a:1 c5:4 a4:3 f:1 f:4 e:3 f:1 g:8",
        "FUNERAL" to "c3:4 c:3 c:1 c:4 d#:3 d:1 d:3 c:1 c:3 b2:1 c3:4",
        "PUNCHLINE" to "c4:3 g3:1 f# g g#:3 g r b c4",
        "PYTHON" to
                "d5:1 b4 r b b a# b g5 r d d r b4 c5 r c " +
                "c r d e:5 c:1 a4 r a a g# a f#5 r e e r c " +
                "b4 r b b r c5 d:5 d:1 b4 r b b a# b b5 r g " +
                "g r d c# r a a r a a:5 g:1 f#:2 a:1 a g# a " +
                "e:2 a:1 a g# a d r c# d r c# d:2 r:3",
        "BADDY" to "c3:3 r d:2 d# r c r f#:8",
        "CHASE" to
                "a4:1 b c5 b4 a:2 r a:1 b c5 b4 a:2 r a:2 " +
                "e5 d# e f e d# e b4:1 c5 d c b4:2 r b:1 c5 d c b4:2 r b:2 " +
                "e5 d# e f e d# e",
        "BA_DING" to "b5:1 e6:3",
        "WAWAWAWAA" to "e3:3 r:1 d#:3 r:1 d:4 r:1 c#:8",
        "JUMP_UP" to "c5:1 d e f g",
        "JUMP_DOWN" to "g5:1 f e d c",
        "POWER_UP" to "g4:1 c5 e g:2 e:1 g:3",
        "POWER_DOWN" to "g5:1 d# c g4:2 b:1 c5:3",
    )

    fun tune(name: String): String? = TUNES[name.uppercase()]

    /**
     * Built fresh on each read, in the order the entries are declared in TUNES.
     */
    val NAMES: List<String> get() = TUNES.keys.toList()

    fun has(name: String): Boolean = name.uppercase() in TUNES

    fun parse(tune: String): List<Note> {
        // Octave and duration persist across tokens: after 'r4:2', the tokens 'g g g' play three
        // g4 notes of 2 ticks each.
        var octave = DEFAULT_OCTAVE
        var duration = DEFAULT_DURATION
        val notes = mutableListOf<Note>()
        for (tok in tune.split(' ', '\t', '\n')) {
            if (tok.isEmpty()) continue
            val letter = tok[0].lowercaseChar()
            val isRest = letter == 'r'
            var i = 1
            var sharp = 0
            // A 'b' right after the letter marks a flat, so 'eb' is E flat, while 'b4' stays a B
            // because its second character is a digit.
            if (i < tok.length) {
                when (tok[i]) {
                    '#' -> { sharp = 1; i++ }
                    'b' -> { sharp = -1; i++ }
                }
            }
            // Only one digit is read, so octaves run 0 to 9; the new octave sticks for later
            // tokens, and rests can set it too.
            if (i < tok.length && tok[i].isDigit()) {
                octave = tok[i] - '0'
                i++
            }
            if (i < tok.length && tok[i] == ':') {
                // A duration that is not a number, or is zero or negative, is ignored and the
                // previous duration stays.
                tok.substring(i + 1).trim().toIntOrNull()?.let { if (it > 0) duration = it }
            }
            val freq = if (isRest) 0.0 else {
                // A letter other than a to g or r skips the whole token, though any octave or
                // duration it set has already taken effect.
                val off = NOTE_OFFSET[letter] ?: continue
                val midi = off + sharp
                // Example: a4 gives 440 * 2^(4 + (21 - 69)/12) = 440 Hz; c4 gives exponent -0.75,
                // about 261.6 Hz.
                440.0 * 2.0.pow((octave + (midi - MIDI_A4) / 12.0))
            }
            notes.add(Note(freq, duration))
        }
        return notes
    }
}
