/*
 * Three hand shapes, each with a label and a 5x5 bitmap given as five rows of 0/1 characters.
 */
package com.cyberia.mbos.ui

enum class Move(val label: String) {
    ROCK("石头"), PAPER("布"), SCISSORS("剪刀");
    /** 5 行，每行 5 位；1=亮 */
    val rows: List<String>
        get() = when (this) {
            ROCK -> listOf("00000", "01110", "01110", "01110", "00000")
            PAPER -> listOf("00000", "11111", "10001", "10001", "11111")
            SCISSORS -> listOf("10001", "01010", "00100", "01010", "10001")
        }
}
