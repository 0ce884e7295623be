/*
 * Sends the protocol's compass command through the hub, discarding whether it succeeded.
 */
package com.cyberia.mbos

import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ui.Protocol

    internal object SendCompassCommand : () -> Unit {
        override fun invoke() { ConnectionHub.send(Protocol.compass()) }
    }
