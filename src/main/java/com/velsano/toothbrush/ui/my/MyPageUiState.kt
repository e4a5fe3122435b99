/*
 * Holds the profile page state: the user, which edit dialog is open, the nickname being typed,
 * loading and a toast.
 */
package com.velsano.toothbrush.ui.my

data class MyPageUiState(
    val user: UserProfile = UserProfile(),
    val showAvatarPicker: Boolean = false,
    val showNicknameEdit: Boolean = false,
    val showBirthdayPicker: Boolean = false,
    val showGenderPicker: Boolean = false,
    val nicknameInput: String = "",
    val isLoading: Boolean = false,
    val toast: String? = null,
)
