/*
 * Holds a linked third-party account's descriptive strings, each defaulting to empty.
 */
package com.velsano.toothbrush.data.network

data class ThirdPartyUserAccount(
    val provider: String = "",
    val type: String = "",
    val platform: String = "",
    val thirdPartyType: String = "",
    val channel: String = ""
)
