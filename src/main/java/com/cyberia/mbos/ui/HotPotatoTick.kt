/*
 * Function object whose every invocation returns the constant 100L.
 */
package com.cyberia.mbos.ui

internal object HotPotatoTick : () -> Long {
 override fun invoke(): Long = 100L
}
