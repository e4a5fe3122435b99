/*
 * One catalog entry with name, model, icon text and numeric type, empty or zero by default.
 */
package com.velsano.toothbrush.data.provisioning

data class ProductCatalogItem(
    val name: String = "",
    val model: String = "",
    val type: Int = 0,
    val icon: String = "",
)
