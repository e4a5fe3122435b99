/*
 * Request body asking for a verification code; key may be null.
 */
package com.velsano.toothbrush.data.network

data class SendCodeRequest(
    val key: String? = null,
    val type: String,
    val usage: String
)
