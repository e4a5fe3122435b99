/*
 * Pairs a drawable resource id with description text, visible only inside this module.
 */
package com.velsano.toothbrush.ui.home

import androidx.annotation.DrawableRes

internal data class DiscoveryGuideProduct(
    @param:DrawableRes val imageRes: Int,
    val description: String,
)
