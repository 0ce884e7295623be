/*
 * Reports true only while the shared flag is set and the captured activity is still alive.
 */
package com.cyberia.mbos.ui

import com.cyberia.mbos.MainActivity
import kotlin.jvm.internal.Ref

// Lambda body for `{ playing.element && !activity.isFinishing && !activity.isDestroyed }`
internal class TunePadPlayingCheck(
    private val playing: Ref.BooleanRef,
    private val activity: MainActivity,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The lifecycle is read only while the flag is set.
        return playing.element && !activity.isFinishing && !activity.isDestroyed
    }
}
