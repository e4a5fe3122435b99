/*
 * Rejects a device share invitation through the repository and mirrors the outcome in both the
 * message list state and the detail state. Success marks messages rejected, clears loading and
 * flags the detail as handled; failure clears loading and records the error in both.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.flow.update

private suspend fun MessageViewModel.rejectShareAndUpdate(
    repository: DeviceRepository,
    inviteId: String,
    messageId: String,
    invitationId: String?
) {
    repository.rejectDeviceShareInvitation(inviteId).onSuccess {
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { msg ->
                    if (msg.id == messageId || (!invitationId.isNullOrBlank() && msg.invitationId == invitationId))
                        msg.copy(status = DeviceShareInvitationStatus.REJECTED.code)
                    else
                        msg
                },
                isLoading = false,
                toastMessage = "已拒绝共享邀请"
            )
        }
        _detailUiState.update { d ->
            val msg = d.message
            // If no detail message is loaded it stays null, yet isHandled is still set.
            d.copy(
                message = msg?.copy(status = DeviceShareInvitationStatus.REJECTED.code),
                isLoading = false,
                isHandled = true
            )
        }
    }.onFailure { error ->
        _uiState.update {
            it.copy(isLoading = false, toastMessage = error.toastMessage("拒绝共享失败"))
        }
        _detailUiState.update {
            // The detail screen gets the error in its error field rather than as a toast.
            it.copy(isLoading = false, error = error.toastMessage("拒绝共享失败"))
        }
    }
}
