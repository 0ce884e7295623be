/*
 * Sends a scroll command with the fixed text "HELLO", ignoring the result.
 */
package com.cyberia.mbos

import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ui.Protocol

    internal object SendScrollHelloCommand : () -> Unit {
        override fun invoke() { ConnectionHub.send(Protocol.scroll("HELLO")) }
    }
