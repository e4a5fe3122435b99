/*
 * Shows the third-party information sharing list by handing AgreementH5Screen the
 * THIRD_PARTY_SHARE_LIST type along with the caller's view model, back handler and modifier.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.velsano.toothbrush.data.network.AgreementH5Type

@Composable
fun ThirdPartyInfoSharingScreen(
    viewModel: AgreementH5ViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The revoke button is always hidden here, so no onRevokeAction is passed.
    AgreementH5Screen(
        type = AgreementH5Type.THIRD_PARTY_SHARE_LIST,
        viewModel = viewModel,
        onBack = onBack,
        modifier = modifier,
        showRevokeButton = false
    )
}
