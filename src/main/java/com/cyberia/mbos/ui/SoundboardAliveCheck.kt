/*
 * Tells callers whether the captured activity is still alive.
 */
package com.cyberia.mbos.ui

import com.cyberia.mbos.MainActivity

// Lambda body for `{ !activity.isFinishing && !activity.isDestroyed }`
internal class SoundboardAliveCheck(private val activity: MainActivity) : () -> Boolean {
    /**
     * False once finishing has begun, even before the activity is destroyed.
     */
    override fun invoke(): Boolean = !activity.isFinishing && !activity.isDestroyed
}
