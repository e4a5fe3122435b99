package com.velsano.toothbrush.ui.my

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.velsano.toothbrush.data.network.AgreementH5Type

/**
 * EULA page. The revoke button shows by default, but the default onAgreementRevoked does nothing, so
 * callers that show it pass their own handler.
 */
@Composable
fun UserAgreementScreen(
    agreementH5ViewModel: AgreementH5ViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    isLoggedIn: Boolean = true,
    onAgreementRevoked: () -> Unit = {}
) {
    AgreementH5Screen(
        type = AgreementH5Type.EULA,
        viewModel = agreementH5ViewModel,
        onBack = onBack,
        modifier = modifier,
        showRevokeButton = isLoggedIn,
        onRevokeAction = onAgreementRevoked
    )
}
