/*
 * Forwards each system-messages toggle value unchanged to the view model's
 * onSystemMessagesChanged, usable as a (Boolean) -> Unit callback.
 */
package com.velsano.toothbrush.navigation

import com.velsano.toothbrush.ui.my.MessageSettingsViewModel

internal class SystemMessagesChangedHandler(
    private val viewModel: MessageSettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.onSystemMessagesChanged(enabled)
    }
}
