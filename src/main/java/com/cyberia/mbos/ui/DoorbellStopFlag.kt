package com.cyberia.mbos.ui

import kotlin.jvm.internal.Ref

// Lambda body for `{ playing.element = false }`
internal class DoorbellStopFlag(private val playing: Ref.BooleanRef) : () -> Unit {
    /**
     * Only clears the shared flag; nothing else is stopped here.
     */
    override fun invoke() { playing.element = false }
}
