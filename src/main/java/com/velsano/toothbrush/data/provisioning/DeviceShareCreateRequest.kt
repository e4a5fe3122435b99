/*
 * Request body carrying a share key and a share type string.
 */
package com.velsano.toothbrush.data.provisioning

data class DeviceShareCreateRequest(
    val key: String,
    val type: String,
)
