package com.cyberia.mbos.ui

/** Gestures reported by the micro:bit accelerometer. */
object Gestures {
    fun label(g: String?) = when (g) {
        "tap" -> ""; "shake" -> ""; "logoup" -> ""; "facedown" -> ""
        "freefall" -> ""; "3g" -> ""; "6g" -> ""; "8g" -> ""; else -> ""
    }
}
