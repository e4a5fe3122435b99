package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.velsano.toothbrush.R
import com.velsano.toothbrush.ui.theme.textPrimary

/** 已选中行尾的对勾，用 textPrimary 着色。 */
internal val selectedIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_check_figma),
        contentDescription = "Selected",
        modifier = Modifier.size(20.dp),
        tint = textPrimary,
    )
}
