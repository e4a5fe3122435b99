/*
 * Request body for Wi-Fi provisioning, serialized by Gson: property names become JSON keys, except
 * the timezone offset and factory-reset fields, which use snake_case keys.
 */
package com.velsano.toothbrush.data.provisioning

import com.google.gson.annotations.SerializedName

data class WifiConfigPayload(
    val ssid: String,
    val passwd: String,
    val uid: String,
    val timestamp: String,
    val domain: String,
    val region: String,
    val timezone: String,
    @SerializedName("tz_offset_sec")
    val timezoneOffsetSeconds: Int,
    @SerializedName("factory_reset")
    val factoryReset: Int
)
