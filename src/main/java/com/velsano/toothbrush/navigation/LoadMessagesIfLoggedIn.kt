/*
 * Loads messages, passing true, only when the auth repository reports a logged-in session;
 * otherwise it does nothing.
 */
package com.velsano.toothbrush.navigation

import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.ui.device.MessageViewModel

/**
 * 消息列表只在已登录态加载。
 */
fun loadMessagesIfLoggedIn(authRepository: AuthRepository, messageViewModel: MessageViewModel) {
    if (authRepository.isLoggedIn()) {
        messageViewModel.loadMessages(true)
    }
}
