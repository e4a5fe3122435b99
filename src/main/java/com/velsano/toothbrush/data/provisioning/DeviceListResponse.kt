/*
 * Holds one page of devices. The list also fills from a sharedDevices key, so getSharedDevices
 * returns this same type.
 */
package com.velsano.toothbrush.data.provisioning

import com.google.gson.annotations.SerializedName

data class DeviceListResponse(
    @SerializedName(value = "devices", alternate = ["sharedDevices"])
    val devices: List<DeviceInfo> = emptyList(),
    val pageSize: Int = 0,
    val page: Int = 1,
    val totalNum: Long = 0L,
    val totalPages: Int = 0,
)
