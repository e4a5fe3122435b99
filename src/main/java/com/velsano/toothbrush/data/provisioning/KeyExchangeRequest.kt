/*
 * Builds a key exchange request whose method defaults to request_connection, while value and
 * length must be supplied.
 */
package com.velsano.toothbrush.data.provisioning

data class KeyExchangeRequest(
    val method: String = "request_connection",
    val value: String,
    val length: Int,
)
