/*
 * Judges a rock-paper-scissors round from the player's side as -1, 0 or 1, and can draw a random
 * Move.
 */
package com.cyberia.mbos.ui

import kotlin.random.Random

/**
 * 猜拳模式的“裁判”。
 * 给玩家出的拳和 micro:bit 的拳，判出输赢。
 */
object RpsJudge {
    const val LOSE = -1
    const val DRAW = 0
    const val WIN = 1

    fun judge(you: Move, device: Move): Int = when {
        you == device -> DRAW
        you == Move.ROCK && device == Move.SCISSORS -> WIN
        you == Move.SCISSORS && device == Move.PAPER -> WIN
        // Any unequal pairing other than the three winning ones falls through to LOSE.
        you == Move.PAPER && device == Move.ROCK -> WIN
        else -> LOSE
    }

    /** 随机出一只拳。 */
    fun randomMove(): Move = Move.entries[Random.nextInt(Move.entries.size)]
}
