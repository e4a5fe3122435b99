package com.velsano.toothbrush.ui.my

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velsano.toothbrush.data.network.AgreementH5Type

/**
 * Privacy-policy entry point: pins the type to PRIVACY_POLICY and forwards every other argument
 * unchanged. By default the revoke button shows, no consent dialog opens on entry, and callbacks
 * do nothing.
 */
@Composable
fun PrivacyPolicyScreen(
    viewModel: AgreementH5ViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    showRevokeButton: Boolean = true,
    showConsentDialogOnEnter: Boolean = false,
    onRevokeAction: () -> Unit = {},
    onConsentDialogShown: () -> Unit = {},
    onConsentAction: () -> Unit = {}
) {
    AgreementH5Screen(
        type = AgreementH5Type.PRIVACY_POLICY,
        viewModel = viewModel,
        onBack = onBack,
        modifier = modifier,
        showRevokeButton = showRevokeButton,
        showConsentDialogOnEnter = showConsentDialogOnEnter,
        onRevokeAction = onRevokeAction,
        onConsentDialogShown = onConsentDialogShown,
        onConsentAction = onConsentAction
    )
}
