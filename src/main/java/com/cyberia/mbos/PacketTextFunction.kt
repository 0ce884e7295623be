/*
 * Turns a debug bus packet into display text by calling its render method.
 */
package com.cyberia.mbos

import com.cyberia.mbos.util.DebugBus

    internal object PacketTextFunction : (DebugBus.Packet) -> CharSequence {
        override fun invoke(packet: DebugBus.Packet) = packet.render()
    }
