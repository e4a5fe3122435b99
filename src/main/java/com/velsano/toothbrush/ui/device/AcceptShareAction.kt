/*
 * Accepts a device share invitation through the repository and mirrors the result into two
 * view-model states, the message list and the message detail. Both states drop their loading flag
 * either way; on failure they carry the same error text, as a toast in the list and as an error in
 * the detail.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.ui.common.toastMessage

internal class AcceptShareAction(
    private val model: MessageViewModel,
    private val deviceRepo: DeviceRepository,
    private val messageId: String,
    private val inviteId: String,
    private val invitationId: String?,
) {
    suspend fun run() {
        deviceRepo.acceptDeviceShareInvitation(inviteId)
            .onSuccess { share ->
                model.updateUi {
                    copy(
                        // Update the accepted message and every other message for the same invitation
                        messages = messages.map { msg ->
                            if (msg.id == messageId || (!invitationId.isNullOrBlank() && msg.invitationId == invitationId)) {
                                msg.copy(status = DeviceShareInvitationStatus.ACCEPTED.code)
                            } else {
                                msg
                            }
                        },
                        isLoading = false,
                        toastMessage = "接受共享成功",
                    )
                }
                model.updateDetail {
                    copy(
                        message = message?.copy(status = DeviceShareInvitationStatus.ACCEPTED.code),
                        isLoading = false,
                        isRead = true,
                    )
                }
            }
            .onFailure { error ->
                model.updateUi {
                    copy(isLoading = false, toastMessage = toastMessage(error, "接受共享失败"))
                }
                model.updateDetail {
                    copy(isLoading = false, error = toastMessage(error, "接受共享失败"))
                }
            }
    }
}
