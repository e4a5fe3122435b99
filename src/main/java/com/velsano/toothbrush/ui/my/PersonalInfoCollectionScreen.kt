/*
 * Shows the personal information collection list by delegating to AgreementH5Screen with that
 * fixed agreement type, passing the view model, back callback and modifier straight through.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velsano.toothbrush.data.network.AgreementH5Type

/**
 * 个人信息收集清单页面
 */
@Composable
fun PersonalInfoCollectionScreen(
    agreementH5ViewModel: AgreementH5ViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AgreementH5Screen(
        type = AgreementH5Type.PERSONAL_INFO_COLLECT_LIST,
        viewModel = agreementH5ViewModel,
        onBack = onBack,
        modifier = modifier,
        false
    )
}
