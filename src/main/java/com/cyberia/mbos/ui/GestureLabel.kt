/*
 * Formats a gesture-count entry as its label, a space, then the count.
 */
package com.cyberia.mbos.ui

internal object GestureLabel : (Map.Entry<String, Int>)->CharSequence {
    override fun invoke(it: Map.Entry<String, Int>) =
        Gestures.label(it.key) + " " + it.value
}
