/*
 * Reply holding a method and a code, both defaulting to empty strings.
 */
package com.velsano.toothbrush.data.provisioning

data class ConfigRouterResponse(
    val method: String = "",
    val code: String = ""
)
