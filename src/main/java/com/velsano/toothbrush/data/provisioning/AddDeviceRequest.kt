/*
 * Holds the four string fields that describe a device being added.
 */
package com.velsano.toothbrush.data.provisioning

data class AddDeviceRequest(
    val displayName: String,
    val did: String,
    val region: String,
    val timezone: String
)
