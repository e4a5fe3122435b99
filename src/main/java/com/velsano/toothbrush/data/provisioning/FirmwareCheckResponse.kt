/*
 * Firmware check reply with the offered and current versions, release note and size; unset fields
 * stay zero or empty.
 */
package com.velsano.toothbrush.data.provisioning

data class FirmwareCheckResponse(
    val firmwareID: Long = 0L,
    val firmwareVersion: String = "",
    val currentFirmwareVersion: String = "",
    val releaseNote: String = "",
    val size: Long = 0L,
)
