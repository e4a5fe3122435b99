/*
 * Holds one paired device's state, defaulting to an owned, online toothbrush with no sharing.
 */
package com.velsano.toothbrush.ui.device

/**
 * Brush-head use is tracked as used days out of a 90-day default total.
 */
data class PairedDevice(
    val id: String,
    val name: String,
    val type: String,
    val imageType: String = "toothbrush",
    val isOwner: Boolean = true,
    val shareUserIds: List<String> = emptyList(),
    val isOnline: Boolean = true,
    val batteryPercent: Int = 0,
    val brushHeadUsedDays: Int = 0,
    val brushHeadTotalDays: Int = 90
)
