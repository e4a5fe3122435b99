/*
 * Keeps the email login screen's inputs and outcome as Compose state that only this class's own
 * methods can change. The input setters feed canLoginWithEmail, which gates loginWithEmail. That
 * coroutine turns loading on, calls the repository, and records either loginSuccess plus a toast
 * or an error message. reset clears every field, and logout calls it after the repository's
 * logout.
 */
package com.velsano.toothbrush.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.launch

/**
 * 邮箱登录页 ViewModel
 *
 * 管理邮箱登录页状态
 */
class EmailLoginViewModel(
    private val authRepository: AuthRepository? = null,
) : ViewModel() {
    /**
     * Each property is snapshot state, so composables reading it recompose when it changes.
     */
    var email by mutableStateOf("")
        private set
    var password by mutableStateOf("")
        private set
    var isAgreed by mutableStateOf(false)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var loginSuccess by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var toastMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Recomputed on every read; for example "a@b" with password "12345" gives false until a sixth
     * character is typed, and the isLoading term blocks resubmitting while a call is running.
     */
    val canLoginWithEmail: Boolean
        get() = email.contains("@") && password.length >= 6 && isAgreed && !isLoading

    fun updateEmail(value: String) {
        email = value
    }

    fun updatePassword(value: String) {
        password = value
    }

    fun toggleAgreed() {
        isAgreed = !isAgreed
    }

    fun clearError() {
        errorMessage = null
    }

    fun clearToast() {
        toastMessage = null
    }

    /**
     * 邮箱密码登录
     */
    fun loginWithEmail() {
        // Re-checks the gate, so a direct call with invalid input does nothing.
        if (!canLoginWithEmail) return

        viewModelScope.launch {
            isLoading = true
            errorMessage = null

            val repo = authRepository
            // With no repository injected, which is the constructor default, the attempt ends with
            // an error message and loading turned off.
            if (repo == null) {
                errorMessage = "登录服务未初始化"
                isLoading = false
                return@launch
            }

            // The literal "email" is passed between the address and the password.
            val result = repo.loginWithPassword(
                email,
                "email",
                password,
            )
            result.onSuccess {
                loginSuccess = true
                toastMessage = "邮箱登录成功"
            }
            // Failure is turned into display text, with the given fallback message.
            result.onFailure { error ->
                errorMessage = error.toastMessage("登录失败，请检查邮箱和密码")
            }
            // Runs after whichever result handler fired.
            isLoading = false
        }
    }

    /**
     * 微信登录
     */
    fun loginWithWeChat() {
        // Only sets a toast; no login is attempted and loginSuccess is unchanged.
        toastMessage = "微信登录功能需要配置 AppID，请先在微信开放平台注册"
    }

    /**
     * 重置状态
     */
    fun reset() {
        email = ""
        password = ""
        isAgreed = false
        isLoading = false
        loginSuccess = false
        errorMessage = null
        toastMessage = null
    }

    fun logout() {
        // The safe call skips the repository when none was injected, and local state is reset
        // either way.
        authRepository?.logout()
        reset()
    }
}
