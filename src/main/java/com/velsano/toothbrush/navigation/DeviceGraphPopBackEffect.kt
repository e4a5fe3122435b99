/*
 * Closes the message screen when a requested message cannot be found. Both State values are read
 * on each invocation, so the check uses the latest list and detail states, while the message item
 * is fixed when the object is built.
 */
package com.velsano.toothbrush.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.velsano.toothbrush.ui.device.MessageDetailUiState
import com.velsano.toothbrush.ui.device.MessageItem
import com.velsano.toothbrush.ui.device.MessageUiState

internal class DeviceGraphPopBackEffect(
    private val messageId: String?,
    private val invitationId: String?,
    private val message: MessageItem?,
    private val navController: NavController,
    private val uiState: State<MessageUiState>,
    private val detailUiState: State<MessageDetailUiState>
) {
    operator fun invoke() {
        // Blank counts the same as null. Either identifier alone is enough: for example, a null
        // messageId with invitationId "x" gives true.
        val hasRouteIdentifier = !messageId.isNullOrBlank() || !invitationId.isNullOrBlank()
        val messageUiState = uiState.value
        val messageDetailUiState = detailUiState.value
        // Leave the screen once everything has loaded and the requested message was not found.
        if (messageUiState.hasLoaded &&
            messageDetailUiState.hasLoaded &&
            hasRouteIdentifier &&
            message == null
        ) {
            navController.popBackStackSafely()
        }
    }
}
