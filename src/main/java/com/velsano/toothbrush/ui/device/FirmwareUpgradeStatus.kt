/*
 * Holds an optional progress value plus completion and failure flags, all unset by default.
 */
package com.velsano.toothbrush.ui.device

internal data class FirmwareUpgradeStatus(
    val progress: Int? = null,
    val isCompleted: Boolean = false,
    val isFailed: Boolean = false
)
