package com.velsano.toothbrush.data.provisioning

/**
 * Body of PATCH v1/devices/{did}/displayName.
 */
data class DeviceDisplayNameRequest(
    val displayName: String,
)
