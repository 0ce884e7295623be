package com.cyberia.mbos.ui

import kotlin.jvm.internal.Ref

// Lambda body for `{ playing.element = false }`
internal class SoundboardStopFlag(private val playing: Ref.BooleanRef) : () -> Unit {
    /**
     * Clears the shared flag only; readers see it on their next check.
     */
    override fun invoke() { playing.element = false }
}
