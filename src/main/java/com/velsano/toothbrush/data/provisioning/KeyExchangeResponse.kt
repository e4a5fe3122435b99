/*
 * Key exchange reply mapped through Gson names; since every field has a default, Kotlin generates
 * a no-argument constructor, so absent keys keep these defaults.
 */
package com.velsano.toothbrush.data.provisioning

import com.google.gson.annotations.SerializedName

data class KeyExchangeResponse(
    val method: String = "",
    val did: String = "",
    val code: String = "",
    val value: String = "",
    val length: Int = 0,
    @SerializedName("factory_reset") val factoryReset: Int? = null,
    @SerializedName("productModel") val productModel: String? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("deviceModel") val deviceModel: String? = null,
)
