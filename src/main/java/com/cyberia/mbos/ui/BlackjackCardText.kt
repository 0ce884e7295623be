/*
 * Formats a card as its rank immediately followed by its suit.
 */
package com.cyberia.mbos.ui

internal object BlackjackCardText : (BlackjackEngine.Card) -> CharSequence {
 override fun invoke(it: BlackjackEngine.Card): CharSequence = "${it.rank}${it.suit}"
}
