/*
 * Describes a product; isChildToothbrush is true unless a caller passes false.
 */
package com.velsano.toothbrush.ui.device

data class ProductItem(
    val id: String,
    val name: String,
    val model: String,
    val iconUrl: String = "",
    val isChildToothbrush: Boolean = true,
)
