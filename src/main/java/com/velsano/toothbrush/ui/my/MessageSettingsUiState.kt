/*
 * Holds the notification settings screen state: current settings, load and save flags, and a
 * one-shot toast.
 */
package com.velsano.toothbrush.ui.my

import com.velsano.toothbrush.data.network.UserNotifySettings

data class MessageSettingsUiState(
    val notifySettings: UserNotifySettings = UserNotifySettings(),
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val toastMessage: String? = null,
)
