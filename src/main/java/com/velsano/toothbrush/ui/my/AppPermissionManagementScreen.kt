package com.velsano.toothbrush.ui.my

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.velsano.toothbrush.data.network.AgreementH5Type

// [中文说明] 组织应用权限管理的视图。
@Composable
fun AppPermissionManagementScreen(
    viewModel: AgreementH5ViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // [中文说明] 调用 AgreementH5Screen：用于渲染视图。
    AgreementH5Screen(
        type = AgreementH5Type.APP_PERMISSION_DESC,
        viewModel = viewModel,
        onBack = onBack,
        modifier = modifier,
        showRevokeButton = false
    )
}
