package com.velsano.toothbrush.ui.my

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.velsano.toothbrush.data.network.AgreementH5Type

/**
 * EULA page. The revoke button shows by default, but the default onRevokeAction does nothing, so
 * callers that show it pass their own handler.
 */
@Composable
fun UserAgreementScreen(
    viewModel: AgreementH5ViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    showRevokeButton: Boolean = true,
    onRevokeAction: () -> Unit = {}
) {
    AgreementH5Screen(
        type = AgreementH5Type.EULA,
        viewModel = viewModel,
        onBack = onBack,
        modifier = modifier,
        showRevokeButton = showRevokeButton,
        onRevokeAction = onRevokeAction
    )
}
