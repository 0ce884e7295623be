/*
 * Function object whose every invocation returns the constant 1000L.
 */
package com.cyberia.mbos.ui

internal object TapCountTick : () -> Long {
 override fun invoke(): Long = 1000L
}
