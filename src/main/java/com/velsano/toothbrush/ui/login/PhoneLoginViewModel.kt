/*
 * Holds the Compose-observable state for phone-plus-code login and drives it through the auth
 * repository. Input setters filter the text, and derived flags decide when a code may be sent or a
 * login tried. A successful send starts a 60-second resend countdown, and login ends by setting
 * either loginSuccess or errorMessage. Both network calls run in viewModelScope, and a missing
 * repository is shown as a message instead of making a call.
 */
package com.velsano.toothbrush.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.ui.common.toastMessage

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 手机验证码登录 ViewModel
 *
 * 职责：管理手机号 + 验证码登录的状态和业务逻辑
 */
class PhoneLoginViewModel(
    private val authRepository: AuthRepository? = null
) : ViewModel() {

    // ==================== UI 状态 ====================

    /** 手机号输入 */
    var phoneNumber by mutableStateOf("")
        private set

    /** 验证码输入 */
    var verificationCode by mutableStateOf("")
        private set

    /** 用户协议是否同意 */
    var isAgreed by mutableStateOf(false)
        private set

    /** 验证码倒计时（秒） */
    var countdown by mutableIntStateOf(0)
        private set

    /** 是否正在加载 */
    var isLoading by mutableStateOf(false)
        private set

    /** 登录成功标志 */
    var loginSuccess by mutableStateOf(false)
        private set

    /** 错误消息 */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** 轻提示消息 */
    var toastMessage by mutableStateOf<String?>(null)
        private set

    // ==================== 计算属性 ====================

    /** 手机号是否有效（11位） */
    val isPhoneValid: Boolean
        get() = phoneNumber.length == 11 && phoneNumber.all { it.isDigit() }

    /** 是否可以发送验证码 */
    val canSendCode: Boolean
        get() = isPhoneValid && countdown == 0

    /** 是否可以登录 */
    val canLogin: Boolean
        get() = isPhoneValid &&
                verificationCode.length >= 4 &&
                isAgreed &&
                !isLoading

    // ==================== 事件处理 ====================

    /** 更新手机号 */
    fun updatePhoneNumber(value: String) {
        // The whole edit is rejected, not just the bad characters, when it is longer than 11 or
        // holds a non-digit; pasting "138-0000" leaves the old value unchanged.
        if (value.length <= 11 && value.all { it.isDigit() }) {
            phoneNumber = value
        }
    }

    /** 更新验证码 */
    fun updateVerificationCode(value: String) {
        // Codes are capped at 6 digits, and canLogin needs at least 4, so codes of 4 to 6 digits
        // are accepted.
        if (value.length <= 6 && value.all { it.isDigit() }) {
            verificationCode = value
        }
    }

    /** 切换协议同意 */
    fun toggleAgreed() {
        isAgreed = !isAgreed
    }

    /** 清除错误消息 */
    fun clearError() {
        errorMessage = null
    }

    /** 清除轻提示消息 */
    fun clearToast() {
        toastMessage = null
    }

    /** 发送验证码 */
    fun sendVerificationCode() {
        // The call does nothing while the countdown runs or the number is not 11 digits, whatever
        // state the button shows.
        if (!canSendCode) return

        viewModelScope.launch {
            // With a null repository this shows a toast and ends the coroutine, with no network
            // call and no countdown.
            val repo = authRepository ?: run {
                toastMessage = "登录服务未初始化"
                return@launch
            }

            repo.sendVerificationCode(
                account = phoneNumber,
                type = "phone",
                scene = "login"
            ).onSuccess {
                toastMessage = "验证码已发送到 $phoneNumber"
                // The countdown starts only after the server accepts the request, so a failed send
                // leaves canSendCode true for an immediate retry.
                startCountdown()
            }.onFailure { e ->
                toastMessage = e.toastMessage("发送验证码失败")
            }
        }
    }

    /** 执行手机号+验证码登录 */
    fun login() {
        if (!canLogin) return

        viewModelScope.launch {
            // Setting isLoading makes canLogin false, so a second tap while the request runs is
            // stopped by the guard above.
            isLoading = true
            errorMessage = null

            val repo = authRepository ?: run {
                errorMessage = "登录服务未初始化"
                isLoading = false
                return@launch
            }

            repo.loginWithCode(
                account = phoneNumber,
                type = "phone",
                verifyCode = verificationCode
            ).onSuccess {
                loginSuccess = true
            }.onFailure { e ->
                errorMessage = e.toastMessage("登录失败，请重试")
            }

            // This line is reached after both success and failure, so the button is enabled again
            // either way.
            isLoading = false
        }
    }

    /** 微信登录（提示需要微信开放平台配置） */
    fun loginWithWeChat() {
        toastMessage = "微信登录功能需要配置 AppID，请先在微信开放平台注册"
    }

    /** 退出登录 */
    fun logout() {
        // Inputs and agreement are cleared so the next login starts blank; countdown and
        // toastMessage keep their values.
        authRepository?.logout()
        loginSuccess = false
        phoneNumber = ""
        verificationCode = ""
        isAgreed = false
        errorMessage = null
    }

    // ==================== 私有方法 ====================

    private var countdownJob: Job? = null

    /** 启动倒计时 */
    private fun startCountdown() {
        // Setting 60 restarts the count from full, and cancelling the previous job keeps two loops
        // from decrementing the same counter.
        countdown = 60
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // There is one decrement per one-second delay, so the value goes from 60 to 0 in about
            // 60 seconds, after which canSendCode is true again.
            while (countdown > 0) {
                delay(1000)
                countdown--
            }
        }
    }

    /**
     * This explicitly stops the countdown loop when the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        countdownJob?.cancel()
    }
}
