/*
 * Wraps one flag that Gson writes under the JSON key "switch" rather than "enabled".
 */
package com.velsano.toothbrush.data.provisioning

import com.google.gson.annotations.SerializedName

data class ToothbrushExtrudePasteRequest(
    @SerializedName("switch")
    val enabled: Boolean
)
