package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.theme.textPlaceholder

/** 清除邮箱按钮图标，用 textPlaceholder 着色。 */
internal val clearIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_close_figma),
        contentDescription = localized("清除"),
        modifier = Modifier.size(18.dp),
        tint = textPlaceholder,
    )
}
