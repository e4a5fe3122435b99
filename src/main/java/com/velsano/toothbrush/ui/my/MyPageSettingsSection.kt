package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized

/**
 * 其余设置行：共享设备、关于。
 */
internal val settingsSection: @Composable ColumnScope.() -> Unit = {
    SettingsRow(
        iconRes = R.drawable.ic_share_device,
        title = localized("共享设备"),
    )
    SettingsRowDivider()
    SettingsRow(
        iconRes = R.drawable.ic_about,
        title = localized("关于"),
    )
}
