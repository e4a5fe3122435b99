/*
 * Holds a user's profile details and whether WeChat, Google and Facebook accounts are bound.
 */
package com.velsano.toothbrush.ui.my

/**
 * Every field has a default, so UserProfile() is a blank profile with a null avatarUri and no
 * bindings.
 */
data class UserProfile(
    val id: String = "",
    val nickname: String = "",
    val avatarUri: String? = null,
    val birthday: String = "",
    val gender: String = "",
    val phone: String = "",
    val email: String = "",
    val isWeChatBound: Boolean = false,
    val isGoogleBound: Boolean = false,
    val isFacebookBound: Boolean = false
)
