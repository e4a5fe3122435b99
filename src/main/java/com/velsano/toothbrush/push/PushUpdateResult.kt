package com.velsano.toothbrush.push

/**
 * Pairs the resulting settings state with an optional blocking message, which defaults to null.
 */
data class PushUpdateResult(
    val state: PushSettingsState,
    val blockingMessage: String? = null,
)
