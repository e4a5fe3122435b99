/*
 * Describes one brushing slot by its icon, duration text and status.
 */
package com.velsano.toothbrush.ui.device

data class BrushingSession(
    val icon: SessionIcon,
    val duration: String,
    val status: BrushingStatus,
)
