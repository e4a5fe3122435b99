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
        icon = R.drawable.ic_share_device,
        label = localized("共享设备"),
    )
    SettingsRowDivider()
    SettingsRow(
        icon = R.drawable.ic_about,
        label = localized("关于"),
    )
}
