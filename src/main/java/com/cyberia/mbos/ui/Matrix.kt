/*
 * Builds 5x5 grids from text rows; missing rows or columns become off or 0 instead of failing, so
 * rows ["1", ""] light only cell (0,0).
 */
package com.cyberia.mbos.ui

/** rows -> 5x5 boolean matrix. */
fun rowsToMatrix(rows: List<String>): Array<BooleanArray> =
    Array(5) { r -> BooleanArray(5) { c -> rows.getOrNull(r)?.getOrNull(c) == '1' } }

fun fullOn(): Array<BooleanArray> = Array(5) { BooleanArray(5) { true } }
fun fullOff(): Array<BooleanArray> = Array(5) { BooleanArray(5) { false } }

/** rows of digits 0-9 -> 5x5 number matrix. */
fun rowsToDigits(rows: List<String>): Array<IntArray> =
    Array(5) { r -> IntArray(5) { c -> rows.getOrNull(r)?.getOrNull(c)?.digitToIntOrNull() ?: 0 } }
