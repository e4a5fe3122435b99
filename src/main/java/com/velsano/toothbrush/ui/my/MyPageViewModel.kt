/*
 * Keeps the profile screen's state in one MutableStateFlow of MyPageUiState and exposes it
 * read-only, and every action replaces that state with an updated copy. The show and hide methods
 * only flip dialog flags. The confirm and avatar methods set isLoading and call AuthRepository in
 * viewModelScope. On success they write the new value into user and close the dialog; on failure
 * they clear isLoading and set a toast. The profile is fetched at construction when logged in and
 * merged field by field into the current user, and a toast stays in state until clearToast resets
 * it to null.
 */
package com.velsano.toothbrush.ui.my

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.data.network.CurrentUserProfile
import com.velsano.toothbrush.ui.common.toastMessage
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

class MyPageViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {
    /**
     * update applies each change as a compare-and-set retry, so results from concurrent coroutines
     * do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(MyPageUiState())
    val uiState: StateFlow<MyPageUiState> = _uiState.asStateFlow()

    init {
        // 已登录时自动拉取用户信息
        if (authRepository.isLoggedIn()) {
            // No callback is passed here, so the initial load only updates state.
            loadCurrentUserProfile()
        }
    }

    fun showAvatarPicker() = _uiState.update { it.copy(showAvatarPicker = true) }
    fun hideAvatarPicker() = _uiState.update { it.copy(showAvatarPicker = false) }

    fun showNicknameEdit() {
        // Prefills the input with the current nickname, which is not length-capped, so a longer
        // server nickname can reach the check in confirmNickname.
        _uiState.update { it.copy(showNicknameEdit = true, nicknameInput = it.user.nickname) }
    }
    fun hideNicknameEdit() = _uiState.update { it.copy(showNicknameEdit = false) }

    fun showBirthdayPicker() = _uiState.update { it.copy(showBirthdayPicker = true) }
    fun hideBirthdayPicker() = _uiState.update { it.copy(showBirthdayPicker = false) }

    fun showGenderPicker() = _uiState.update { it.copy(showGenderPicker = true) }
    fun hideGenderPicker() = _uiState.update { it.copy(showGenderPicker = false) }
    fun onNicknameInputChange(value: String) {
        // Caps typed input, so a 25-character paste keeps only its first 20 characters.
        _uiState.update { it.copy(nicknameInput = value.take(MAX_NICKNAME_LENGTH)) }
    }

    fun clearToast() {
        _uiState.update { it.copy(toast = null) }
    }

    fun notifyAccountIdCopied() {
        _uiState.update { it.copy(toast = "已复制") }
    }

    /** 获取当前用户信息（已登录时在初始化中自动调用） */
    fun loadCurrentUserProfile(onLoaded: ((UserProfile) -> Unit)? = null) {
        // When not logged in, no request is made, isLoading is cleared and onLoaded is never
        // called.
        if (!authRepository.isLoggedIn()) {
            _uiState.update { it.copy(isLoading = false) }
            return
        }
        _uiState.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            authRepository.getCurrentUserProfile()
                .onSuccess { response ->
                    val newUser = _uiState.updateAndGet { it.copy(user = it.user.merge(response), isLoading = false) }.user
                    onLoaded?.invoke(newUser)
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoading = false, toast = e.toastMessage(fallback = "获取账号信息失败")) }
                }
        }
    }

    /** 修改昵称 */
    fun confirmNickname() {
        // A whitespace-only input trims to empty and returns silently, with no toast and the
        // dialog left open.
        val newNickname = _uiState.value.nicknameInput.trim()
        if (newNickname.isEmpty()) {
            return
        }
        // Only reachable when the input came from the uncapped prefill in showNicknameEdit,
        // because onNicknameInputChange already trims input to the limit.
        if (newNickname.length > MAX_NICKNAME_LENGTH) {
            _uiState.update { it.copy(toast = "昵称不能超过20个字符") }
            return
        }
        _uiState.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            authRepository.changeNickname(newNickname)
                .onSuccess {
                    // Stores the trimmed nickname locally instead of reloading the profile.
                    _uiState.update { it.copy(
                        user = it.user.copy(nickname = newNickname),
                        showNicknameEdit = false,
                        isLoading = false,
                        toast = "昵称修改成功"
                    ) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoading = false, toast = e.toastMessage(fallback = "修改昵称失败")) }
                }
        }
    }

    /** 修改生日 */
    fun confirmBirthday(year: Int, month: Int, day: Int) {
        // Zero-pads month and day, so (2024, 3, 7) becomes "2024-03-07"; the year is used as
        // given.
        val formatted = "$year-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
        _uiState.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            authRepository.changeBirthday(formatted)
                .onSuccess {
                    _uiState.update { it.copy(
                        user = it.user.copy(birthday = formatted),
                        showBirthdayPicker = false,
                        isLoading = false,
                        toast = "生日修改成功"
                    ) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoading = false, toast = e.toastMessage(fallback = "修改生日失败")) }
                }
        }
    }

    /** 修改性别 */
    fun confirmGender(gender: String) {
        val apiGender = gender.toApiGender()
        // A null result sends no request, leaves the picker open and shows a toast.
        if (apiGender == null) {
            _uiState.update { it.copy(isLoading = false, toast = "性别参数无效") }
            return
        }

        _uiState.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            authRepository.changeGender(apiGender)
                .onSuccess {
                    // Stores the converted value, which is the same form that merge produces from
                    // a server profile.
                    _uiState.update { it.copy(
                        user = it.user.copy(gender = apiGender),
                        showGenderPicker = false,
                        isLoading = false,
                        toast = "性别修改成功"
                    ) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoading = false, toast = e.toastMessage(fallback = "修改性别失败")) }
                }
        }
    }

    // ---- 拍照 / 从相册选择 ----
    fun onAvatarFromCamera() {
        // Only closes the picker; no upload starts here.
        _uiState.update { it.copy(showAvatarPicker = false) }
    }

    fun onAvatarFromGallery() {
        _uiState.update { it.copy(showAvatarPicker = false) }
    }

    /** 上传头像，成功后用本地预览地址更新头像 */
    fun updateAvatar(avatarFile: File, previewUri: String) {
        // Closes the picker at once, before the upload finishes.
        _uiState.update { it.copy(showAvatarPicker = false, isLoading = true) }
        viewModelScope.launch {
            authRepository.changeAvatar(avatarFile)
                .onSuccess {
                    // Uses the local previewUri rather than a server URL, until the next profile
                    // load replaces it through merge.
                    _uiState.update { it.copy(
                        user = it.user.copy(avatarUri = previewUri),
                        isLoading = false,
                        toast = "头像修改成功"
                    ) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoading = false, toast = e.toastMessage(fallback = "修改头像失败")) }
                }
        }
    }

    // ---- 手机号 / 邮箱 ----
    fun updatePhone(phone: String) = _uiState.update { it.copy(user = it.user.copy(phone = phone)) }
    /**
     * Phone and email setters change only local state; nothing is sent through the repository.
     */
    fun updateEmail(email: String) = _uiState.update { it.copy(user = it.user.copy(email = email)) }

    // ---- 第三方绑定状态 ----
    fun setWeChatBound(bound: Boolean) = _uiState.update { it.copy(user = it.user.copy(isWeChatBound = bound)) }
    /**
     * Like setWeChatBound, these binding setters change only local state.
     */
    fun setGoogleBound(bound: Boolean) = _uiState.update { it.copy(user = it.user.copy(isGoogleBound = bound)) }
    fun setFacebookBound(bound: Boolean) = _uiState.update { it.copy(user = it.user.copy(isFacebookBound = bound)) }

    // ---- 清空 / 退出 ----
    fun clearAccount() {
        // Replaces user with a blank profile whose avatar is null and whose bindings are false;
        // dialog flags, toast and isLoading stay unchanged.
        _uiState.update { it.copy(user = UserProfile("", "", null, "", "", "", "", false, false, false)) }
    }

    fun logout() {
        // The repository logout runs first, then the local profile is cleared in the same call,
        // without a coroutine.
        authRepository.logout()
        clearAccount()
    }
}

/**
 * Shared by the input cap and the confirm check; internal so other files in the module can use it.
 */
internal const val MAX_NICKNAME_LENGTH = 20

/**
 * Blank server strings keep the local value, so a server nickname "" with a local "Ann" stays
 * "Ann". The avatar falls back to the local value and becomes null when both are blank. Gender
 * uses the canonical form when one is found, else the raw server value. The three binding flags
 * always take the server values.
 */
private fun UserProfile.merge(profile: CurrentUserProfile): UserProfile {
    return copy(
        id = profile.id.ifBlank { id },
        nickname = profile.nickname.ifBlank { nickname },
        avatarUri = profile.avatarUrl.ifBlank { avatarUri.orEmpty() }.ifBlank { null },
        birthday = profile.birthday.ifBlank { birthday },
        gender = (profile.gender.toCanonicalGender() ?: profile.gender).ifBlank { gender },
        phone = profile.phone.ifBlank { phone },
        email = profile.email.ifBlank { email },
        isWeChatBound = profile.isWeChatBound,
        isGoogleBound = profile.isGoogleBound,
        isFacebookBound = profile.isFacebookBound
    )
}

/**
 * Sends the same canonical form that merge stores, so the local gender matches what the server
 * received.
 */
private fun String.toApiGender(): String? = toCanonicalGender()
