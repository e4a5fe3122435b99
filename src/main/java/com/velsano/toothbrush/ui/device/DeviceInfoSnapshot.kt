/*
 * Holds device status and brush-head usage values, each null until supplied.
 */
package com.velsano.toothbrush.ui.device

internal data class DeviceInfoSnapshot(
  val isOnline: Boolean? = null,
  val batteryPercent: Int? = null,
  val brushHeadUsedDays: Int? = null,
  val brushHeadTotalDays: Int? = null,
)
