/*
 * Runs the supplied request for one notification id; on success the state is left alone, and on
 * failure the matching message is flipped back to unread with an error toast.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.flow.update

private suspend fun MessageViewModel.markAsReadAndUpdate(
    request: suspend (Long) -> Result<Unit>,
    notificationId: Long,
    messageId: String
) {
    request(notificationId).getOrElse { error ->
        // Roll the message back to unread when the server call fails
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map {
                    // Matching uses the message id, not the notification id, so callers must pass
                    // ids for the same entry.
                    if (it.id == messageId) it.copy(isRead = false) else it
                },
                toastMessage = error.toastMessage("消息设为已读失败")
            )
        }
    }
}
