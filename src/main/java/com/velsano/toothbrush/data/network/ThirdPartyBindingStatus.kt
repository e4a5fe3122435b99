package com.velsano.toothbrush.data.network

// ========== 第三方账号绑定相关数据模型 ==========

/**
 * 第三方账号绑定状态
 */
data class ThirdPartyBindingStatus(
    val isWeChatBound: Boolean = false,
    val isGoogleBound: Boolean = false,
    val isFacebookBound: Boolean = false
)
