/*
 * Holds three boolean notification flags that Gson serializes under the JSON keys named in each
 * annotation.
 */
package com.velsano.toothbrush.data.network

import com.google.gson.annotations.SerializedName

data class UserNotifySettingsRequest(
    @SerializedName("enableActivity") val enableActivity: Boolean,
    @SerializedName("enableSystem") val enableSystem: Boolean,
    @SerializedName("enableShare") val enableShare: Boolean
)
