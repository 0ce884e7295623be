/*
 * Immutable game entry pairing display text and a drawable icon with its code string.
 */
package com.cyberia.mbos.ui

import androidx.annotation.DrawableRes

data class GamePreset(
    val id: String,
    val name: String,
    val desc: String,
    @DrawableRes val iconRes: Int,
    val code: String
)
