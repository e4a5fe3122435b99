/*
 * Voice-pack switch state; progress and text are optional, and both flags default false.
 */
package com.velsano.toothbrush.ui.device

internal data class VoicePackSwitchStatus(
    val progress: Int? = null,
    val statusText: String? = null,
    val isCompleted: Boolean = false,
    val isFailed: Boolean = false
)
