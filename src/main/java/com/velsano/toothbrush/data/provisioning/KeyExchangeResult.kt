/*
 * Internal pair of did and a nullable factoryReset with no defaults, so callers must pass both.
 */
package com.velsano.toothbrush.data.provisioning

internal data class KeyExchangeResult(
    val did: String,
    val factoryReset: Int?,
)
