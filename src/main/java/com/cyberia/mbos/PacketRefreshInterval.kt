/*
 * Returns the constant 1000L on every call, with no state.
 */
package com.cyberia.mbos

    internal object PacketRefreshInterval : () -> Long {
        override fun invoke() = 1000L
    }
