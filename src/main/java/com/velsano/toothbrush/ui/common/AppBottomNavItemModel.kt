/*
 * Immutable value pairing an icon resource, label and selected flag with a click callback.
 */
package com.velsano.toothbrush.ui.common

data class AppBottomNavItemModel(
    val iconRes: Int,
    val label: String,
    val selected: Boolean,
    val onClick: () -> Unit,
)
