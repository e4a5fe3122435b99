/*
 * Wraps the settings map as the body sent by updateDeviceSettings.
 */
package com.velsano.toothbrush.data.provisioning

data class DeviceSettingsRequest(
    val settings: Map<String, Any?>,
)
