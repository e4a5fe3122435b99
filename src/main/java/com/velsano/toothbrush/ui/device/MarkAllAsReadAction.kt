/*
 * Sends a mark-all-read request; previousMessages is a snapshot the list returns to on failure,
 * discarding any changes made to messages since it was taken.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.ui.common.toastMessage

internal class MarkAllAsReadAction(
    private val model: MessageViewModel,
    private val request: suspend () -> Result<Unit>,
    private val previousMessages: List<MessageItem>,
) {
    suspend fun run() {
        request()
            .onSuccess {
                // Success leaves messages untouched; only the progress flag and toast change.
                model.updateUi { copy(isMarkingAllRead = false, toastMessage = "全部已读") }
            }
            .onFailure { exception ->
                model.updateUi {
                    copy(
                        messages = previousMessages,
                        isMarkingAllRead = false,
                        toastMessage = toastMessage(exception, "全部已读失败"),
                    )
                }
            }
    }
}
