/*
 * State for the message detail view; every field defaults to null or false, so a no-argument
 * instance has no message, error or toast and all flags off.
 */
package com.velsano.toothbrush.ui.device

data class MessageDetailUiState(
    val message: MessageItem? = null,
    val isLoading: Boolean = false,
    val hasLoaded: Boolean = false,
    val toastMessage: String? = null,
    val error: String? = null,
    val isRead: Boolean = false,
    val isHandled: Boolean = false
)
