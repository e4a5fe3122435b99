package com.velsano.toothbrush.ui.login

import androidx.compose.ui.graphics.Color

/**
 * 协议文本片段
 *
 * 带颜色的文本，可选点击事件
 */
data class AgreementSegment(
    val text: String,
    val color: Color,
    val onClick: (() -> Unit)? = null
)
