/*
 * Shows at most one pending toast per invocation, taking the detail state's message and falling
 * back to the list state's. It then tells MessageViewModel to clear the toast it just showed, so
 * that toast is not shown again.
 */
package com.velsano.toothbrush.navigation

import android.content.Context
import androidx.compose.runtime.State
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.device.MessageDetailUiState
import com.velsano.toothbrush.ui.device.MessageUiState
import com.velsano.toothbrush.ui.device.MessageViewModel

internal class DeviceGraphToastEffect(
    private val context: Context,
    private val messageViewModel: MessageViewModel,
    private val detailUiState: State<MessageDetailUiState>,
    private val uiState: State<MessageUiState>
) {
    operator fun invoke() {
        // The detail screen's toast takes precedence over the list's toast.
        val message = detailUiState.value.toastMessage
            ?: uiState.value.toastMessage
        if (message == null) {
            return
        }
        context.showLocalizedToast(message)
        // Only the source that was just shown is cleared. If both toasts are set, the list toast
        // stays for a later call.
        if (detailUiState.value.toastMessage != null) {
            messageViewModel.clearDetailToast()
        } else {
            messageViewModel.clearToast()
        }
    }
}
