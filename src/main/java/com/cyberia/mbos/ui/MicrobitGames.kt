package com.cyberia.mbos.ui

import com.cyberia.mbos.R

/** Games that can be programmed onto the micro:bit. */
object MicrobitGames {
    /** Preset list: plane · snake · bricks. */
    val presets: List<GamePreset> = listOf(
        GamePreset("plane", "", "", R.drawable.ic_plane, PLANE),
        GamePreset("snake", "", "", R.drawable.ic_snake, SNAKE),
        GamePreset("bricks", "", "", R.drawable.ic_bricks, BRICKS)
    )
}
