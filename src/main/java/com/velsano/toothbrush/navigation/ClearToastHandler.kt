/*
 * Lets a () -> Unit slot call the view model's clearToast, adding no logic.
 */
package com.velsano.toothbrush.navigation

import com.velsano.toothbrush.ui.my.MessageSettingsViewModel

internal class ClearToastHandler(
    private val viewModel: MessageSettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearToast()
    }
}
