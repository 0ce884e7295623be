/*
 * Answers whether the captured activity is still alive, as a no-argument Boolean function.
 */
package com.cyberia.mbos.ui

import com.cyberia.mbos.MainActivity

// Lambda body for `{ !activity.isFinishing && !activity.isDestroyed }`
internal class DoorbellAliveCheck(private val activity: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean = !activity.isFinishing && !activity.isDestroyed
}
