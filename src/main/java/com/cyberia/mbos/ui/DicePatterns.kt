/*
 * Builds 5×5 die-face grids with pips inside the centre 3×3, counts lit cells, and picks a random
 * face; pips() derives its count from matrix(), so the two always agree.
 */
package com.cyberia.mbos.ui

import kotlin.random.Random

/**
 * 骰子点阵数据（5×5 图案矩阵）。
 */
object DicePatterns {

    /** 每个面的点阵图案：true 表示该格有灯。 */
    fun matrix(n: Int): Array<BooleanArray> {
        val g = Array(5) { BooleanArray(5) }
        // Faces are clamped: 0 renders as face 1, 9 as face 6.
        val dots = when (n.coerceIn(1, 6)) {
            1 -> listOf(2 to 2)
            2 -> listOf(1 to 1, 3 to 3)
            3 -> listOf(1 to 1, 2 to 2, 3 to 3)
            4 -> listOf(1 to 1, 1 to 3, 3 to 1, 3 to 3)
            5 -> listOf(1 to 1, 1 to 3, 2 to 2, 3 to 1, 3 to 3)
            else -> listOf(1 to 1, 1 to 3, 2 to 1, 2 to 3, 3 to 1, 3 to 3)
        }
        for ((x, y) in dots) {
            g[y][x] = true
        }
        return g
    }

    /** 某面点阵的亮灯数（点数）。 */
    fun pips(n: Int): Int = matrix(n).sumOf { row -> row.count { it } }

    /** 随机掷一面（1..6，含端点）。 */
    fun randomFace(): Int = Random.nextInt(1, 7)
}
