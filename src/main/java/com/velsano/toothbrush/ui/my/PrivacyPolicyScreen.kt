/*
 * Shows the privacy policy by passing the PRIVACY_POLICY type to AgreementH5Screen, along with the
 * caller's view model, back handler and modifier.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velsano.toothbrush.data.network.AgreementH5Type

@Composable
fun PrivacyPolicyScreen(
    agreementH5ViewModel: AgreementH5ViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    isLoggedIn: Boolean = true,
    showLatestAgreementConsentDialog: Boolean = false,
    onAgreementRevoked: () -> Unit = {},
    onLatestAgreementConsentDialogShown: () -> Unit = {},
    onLatestAgreementConsented: () -> Unit = {}
) {
    // The revoke button shows only when isLoggedIn is true, and the caller's flag decides whether
    // the consent dialog opens on entry; the revoke, dialog-shown and consent callbacks do nothing
    // by default.
    AgreementH5Screen(
        type = AgreementH5Type.PRIVACY_POLICY,
        viewModel = agreementH5ViewModel,
        onBack = onBack,
        modifier = modifier,
        showRevokeButton = isLoggedIn,
        showConsentDialogOnEnter = showLatestAgreementConsentDialog,
        onRevokeAction = onAgreementRevoked,
        onConsentDialogShown = onLatestAgreementConsentDialogShown,
        onConsentAction = onLatestAgreementConsented
    )
}
