package com.velsano.toothbrush.ui.my

// [中文说明] 封装头像裁剪变换对应的数据结构。
data class AvatarCropTransform(
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f
)
