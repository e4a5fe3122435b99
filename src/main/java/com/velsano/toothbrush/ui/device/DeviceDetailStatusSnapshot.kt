/*
 * Holds optional device status values; each defaults to null, so an unknown value differs from
 * zero.
 */
package com.velsano.toothbrush.ui.device

internal data class DeviceDetailStatusSnapshot(
    val isOnline: Boolean? = null,
    val batteryPercent: Int? = null,
    val batteryStatus: Int? = null,
    val brushHeadUsedDays: Int? = null,
    val brushHeadTotalDays: Int? = null
)
