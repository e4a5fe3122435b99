/*
 * Runs the supplied clear-all request once and, only when it succeeds, lets the view model remove
 * messages locally with a success toast.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.ui.common.toastMessage

internal class DeleteAllMessagesAction(
    private val model: MessageViewModel,
    private val request: suspend () -> Result<Unit>,
) {
    suspend fun run() {
        request()
            .onSuccess {
                // Failure keeps every message and resets only isDeletingAll.
                model.clearMessagesLocally("消息已清空")
            }
            .onFailure { exception ->
                model.updateUi { copy(isDeletingAll = false, toastMessage = toastMessage(exception, "清空消息失败")) }
            }
    }
}
