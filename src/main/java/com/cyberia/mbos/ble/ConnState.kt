/*
 * Immutable snapshot pairing a connection flag with a readable status message.
 */
package com.cyberia.mbos.ble

data class ConnState(val connected: Boolean, val message: String)
