package com.velsano.toothbrush.data.network

/**
 * 当前登录用户 Profile
 */
data class CurrentUserProfile(
    val id: String = "",
    val nickname: String = "",
    val avatarUrl: String = "",
    val birthday: String = "",
    val gender: String = "",
    val phone: String = "",
    val email: String = "",
    val isWeChatBound: Boolean = false,
    val isGoogleBound: Boolean = false,
    val isFacebookBound: Boolean = false,
)
