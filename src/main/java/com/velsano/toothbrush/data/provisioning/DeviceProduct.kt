/*
 * Holds the product details nested in DeviceInfo, with empty or zero defaults.
 */
package com.velsano.toothbrush.data.provisioning

data class DeviceProduct(
    val model: String = "",
    val name: String = "",
    val type: Int = 0,
)
