/*
 * Fixed 5x5 bitmaps in the same row format as Move.rows, where 1 is lit. The two coin faces differ
 * only in their three middle rows.
 */
package com.cyberia.mbos.ui

/** 5x5 图样 */
object Patterns {
    val COIN_HEADS = listOf("01110", "10001", "10001", "10001", "01110") // 空心圆
    val COIN_TAILS = listOf("01110", "11111", "11111", "11111", "01110") // 实心圆
    val HEART = listOf("01010", "11111", "11111", "01110", "00100")
    val SMILE = listOf("01010", "01010", "00000", "10001", "01110")
    val STAR = listOf("00000", "00100", "01110", "00100", "00000")
    val CHECK = listOf("00001", "00010", "10100", "01000", "00000")
    val CROSS = listOf("10001", "01010", "00100", "01010", "10001")
}
