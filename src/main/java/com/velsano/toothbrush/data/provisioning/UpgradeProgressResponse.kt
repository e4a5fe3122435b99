/*
 * Holds an upgrade progress reply: id, did, integer progress and detail text.
 */
package com.velsano.toothbrush.data.provisioning

data class UpgradeProgressResponse(
    val id: String = "",
    val did: String = "",
    val progress: Int = 0,
    val detail: String = ""
)
