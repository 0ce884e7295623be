/*
 * Holds a pitch in hertz (zero for a rest) and a length in Melodies ticks.
 */
package com.cyberia.mbos.util

data class Note(val freqHz: Double, val ticks: Int) {
    val durMs: Double get() = ticks * Melodies.TICK_MS
}
