/*
 * Function object whose every invocation returns the constant 50L.
 */
package com.cyberia.mbos.ui

internal object HoldGameTick : () -> Long {
 override fun invoke(): Long = 50L
}
