/*
 * Calls the request with notificationId, which may be null, and removes the message by messageId
 * only on success; failure clears deletingMessageId, so no message stays marked as being deleted.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.ui.common.toastMessage

internal class DeleteMessageAction(
    private val model: MessageViewModel,
    private val request: suspend (Long?) -> Result<Unit>,
    private val notificationId: Long?,
    private val messageId: String,
) {
    suspend fun run() {
        request(notificationId)
            .onSuccess {
                model.removeMessageLocally(messageId, "消息已删除")
            }
            .onFailure { exception ->
                model.updateUi { copy(deletingMessageId = null, toastMessage = toastMessage(exception, "删除消息失败")) }
            }
    }
}
