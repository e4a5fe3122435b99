/*
 * Fetches share-invitation detail by invitationId and replaces the whole detail state with a fresh
 * MessageDetailUiState marked read. On failure localMessage is shown with an error text, so the
 * detail state always holds a message.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.ui.common.toastMessage

internal class LoadMessageDetailAction(
    private val model: MessageViewModel,
    private val request: suspend (String) -> Result<Map<String, Any?>>,
    private val messageId: String,
    private val invitationId: String,
    private val localMessage: MessageItem,
) {
    suspend fun run() {
        request(invitationId)
            .onSuccess { detail ->
                model._detailUiState.value = MessageDetailUiState(
                    message = detail.toShareInvitationMessage(
                        notificationId = messageId,
                        invitationId = invitationId,
                        fallback = localMessage,
                    ),
                    isRead = true,
                )
            }
            .onFailure { exception ->
                model._detailUiState.value = MessageDetailUiState(
                    message = localMessage,
                    isRead = true,
                    error = toastMessage(exception, "获取共享详情失败"),
                )
            }
    }
}
