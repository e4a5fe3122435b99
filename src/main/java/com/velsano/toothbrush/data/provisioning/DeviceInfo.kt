/*
 * Holds one device record decoded by Gson from server JSON. Alternate keys let several payload
 * spellings fill the same field, and absent keys keep the declared defaults.
 */
package com.velsano.toothbrush.data.provisioning

import com.google.gson.annotations.SerializedName

/**
 * When a payload holds more than one of the alternate keys for ownerId or ownerName, Gson keeps
 * the value it reads last.
 */
data class DeviceInfo(
    val did: String = "",
    val displayName: String = "",
    val subUserId: Int = 0,
    @SerializedName(value = "shareUserIds", alternate = ["share_user_ids"])
    val shareUserIds: List<String>? = emptyList(),
    @SerializedName(value = "isOwner", alternate = ["is_owner"])
    val isOwner: Boolean? = null,
    @SerializedName(
        value = "ownerId",
        alternate = ["ownerUid", "sourceUserId", "sharedByUserId"],
    )
    val ownerId: String = "",
    @SerializedName(
        value = "ownerName",
        alternate = ["ownerAccount", "ownerPhone", "ownerEmail", "sharedBy"],
    )
    val ownerName: String = "",
    val product: DeviceProduct? = null,
    @SerializedName("is_online")
    val isOnline: Boolean = false,
)
