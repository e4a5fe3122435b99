/*
 * Holds a message and an invitation identifier, either possibly null, and when invoked passes both
 * to MessageViewModel's detail loading.
 */
package com.velsano.toothbrush.navigation

import com.velsano.toothbrush.ui.device.MessageViewModel

internal class DeviceGraphLoadDetailEffect(
    private val messageViewModel: MessageViewModel,
    private val messageId: String?,
    private val invitationId: String?
) {
    operator fun invoke() {
        messageViewModel.loadMessageDetail(messageId, invitationId)
    }
}
