/*
 * Pairs a paired device with the screen bounds its menu anchors to.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.ui.geometry.Rect

internal data class DeviceMenuState(
  val device: PairedDevice,
  val anchorBounds: Rect,
)
