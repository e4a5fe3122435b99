/*
 * Loads messages, passing the current hasLoaded flag to loadMessages, then invokes the supplied
 * consent-check callback, in that order.
 */
package com.velsano.toothbrush.navigation

import com.velsano.toothbrush.ui.device.MessageViewModel

// 加载消息并校验最新协议。
internal fun loadMessagesAndCheckConsent(
    messageViewModel: MessageViewModel,
    checkLatestAgreementConsent: () -> Unit,
) {
    messageViewModel.loadMessages(messageViewModel.uiState.value.hasLoaded)
    checkLatestAgreementConsent()
}
