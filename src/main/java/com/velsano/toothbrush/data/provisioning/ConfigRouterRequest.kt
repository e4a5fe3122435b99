/*
 * Request whose method defaults to config_router, carrying a string value and its length.
 */
package com.velsano.toothbrush.data.provisioning

data class ConfigRouterRequest(
    val method: String = "config_router",
    val value: String,
    val length: Int
)
