/*
 * Holds an accepted shared device's display fields; the permission text defaults to a localized
 * label.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.i18n.localized

data class AcceptedSharedDevice(
    val id: String,
    val name: String,
    val subtitle: String,
    val permissionText: String = localized("允许控制"),
)
