/*
 * Sends the protocol's info command through the hub, ignoring the result.
 */
package com.cyberia.mbos

import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ui.Protocol

    internal object SendInfoCommand : () -> Unit {
        override fun invoke() { ConnectionHub.send(Protocol.info()) }
    }
