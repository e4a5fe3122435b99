package com.velsano.toothbrush.push

/**
 * Pairs the resulting settings state with an optional message, which defaults to null.
 */
data class PushUpdateResult(
    val state: PushSettingsState,
    val message: String? = null,
)
