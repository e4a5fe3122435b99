/*
 * Carries a control command type and optional parameters for controlDevice.
 */
package com.velsano.toothbrush.data.provisioning

data class DeviceControlRequest(
    val type: String,
    val params: Any? = null,
)
