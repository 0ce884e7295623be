package com.cyberia.mbos.ui

import kotlin.ranges.coerceAtLeast

/**
 * Guess a number (binary search): higher → lo = guess+1;
 * lower → hi = guess-1; equal → correct; lo>hi → give up.
 */
class GuessGame(private val lo0: Int = 1, private val hi0: Int = 100) {
    var lo = lo0; private set
    var hi = hi0; private set
    var guess = (lo0 + hi0) / 2; private set
    var rounds = 0; private set
    var finished = false; private set

    fun start(): Int { lo = lo0; hi = hi0; guess = (lo0 + hi0) / 2; rounds = 0; finished = false; return guess }

    /** higher=true means the target is larger than the guess; null once finished or the range is empty. */
    fun answer(higher: Boolean): Int? {
        if (finished) return null
        rounds++
        if (higher) lo = guess + 1 else hi = guess - 1
        if (lo > hi) { finished = true; return null }
        guess = (lo + hi) / 2
        return guess
    }

    fun correct(): Int { rounds++; finished = true; return rounds }

    fun remaining(): Int = (hi - lo + 1).coerceAtLeast(0)
}
