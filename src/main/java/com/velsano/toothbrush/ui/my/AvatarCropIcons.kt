package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.velsano.toothbrush.R

/** 返回箭头（11x19），黑色着色 */
internal val AvatarCropBackIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_device_sharing_back_arrow_figma),
        contentDescription = null,
        modifier = Modifier.size(11.dp, 19.dp),
        tint = Color.Black,
    )
}

/** 确认按钮对勾 */
internal val AvatarCropCheckIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_check_figma),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = Color.Black,
    )
}
