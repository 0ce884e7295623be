/*
 * Sends the protocol's clear command through the hub without checking the result.
 */
package com.cyberia.mbos

import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ui.Protocol

    internal object SendClearCommand : () -> Unit {
        override fun invoke() { ConnectionHub.send(Protocol.clear()) }
    }
