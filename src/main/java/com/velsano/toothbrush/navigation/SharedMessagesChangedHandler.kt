/*
 * Forwards each shared-messages toggle value unchanged to the view model's
 * onSharedMessagesChanged, usable as a (Boolean) -> Unit callback.
 */
package com.velsano.toothbrush.navigation

import com.velsano.toothbrush.ui.my.MessageSettingsViewModel

internal class SharedMessagesChangedHandler(
    private val viewModel: MessageSettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.onSharedMessagesChanged(enabled)
    }
}
