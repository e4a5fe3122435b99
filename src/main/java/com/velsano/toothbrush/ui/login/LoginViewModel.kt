/*
 * Holds Compose-observable state for phone-code login, email-password login, one-tap login,
 * password reset and email or phone binding, plus the methods the UI calls to edit and submit that
 * state. Each input goes through an update method that may reject it. Computed properties read the
 * state, and each send or submit action returns early when its property is false. Send actions
 * start a 60-second countdown that a viewModelScope coroutine lowers once per second, blocking
 * resends until it reaches 0. Login actions set isLoading around a 1.5-second delay and then set
 * loginSuccess; toastMessage and errorMessage stay set until clearToast or clearError is called.
 */
package com.velsano.toothbrush.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 登录ViewModel - 支持手机号和邮箱登录
 *
 * 功能：
 * 1. 手机号+验证码登录
 * 2. 邮箱+密码登录
 * 3. 一键登录
 * 4. 微信登录
 */
class LoginViewModel : ViewModel() {

    // ==================== 手机号登录状态 ====================
    var phoneNumber by mutableStateOf("")
        private set

    var verificationCode by mutableStateOf("")
        private set

    var isAgreed by mutableStateOf(false)
        private set

    /**
     * Seconds left before another code can be sent to phoneNumber; 0 means sending is allowed.
     */
    var countdown by mutableIntStateOf(0)
        private set

    // ==================== 通用状态 ====================
    var isLoading by mutableStateOf(false)
        private set

    /**
     * Set true by any of the three login paths and set back to false only by logout.
     */
    var loginSuccess by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Shared by every flow, so a later action overwrites a message the UI has not yet shown and
     * cleared.
     */
    var toastMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Holds the running countdown loop so that a new send or onCleared can cancel it.
     */
    private var countdownJob: Job? = null

    // ==================== 邮箱登录状态 ====================
    var email by mutableStateOf("")
        private set

    var password by mutableStateOf("")
        private set

    // ==================== 忘记密码状态 ====================
    var resetEmail by mutableStateOf("")
        private set

    var resetCode by mutableStateOf("")
        private set

    var resetCountdown by mutableIntStateOf(0)
        private set

    private var resetCountdownJob: Job? = null

    // ==================== 绑定状态 ====================
    var bindEmail by mutableStateOf("")
        private set

    var bindEmailCode by mutableStateOf("")
        private set

    var bindEmailCountdown by mutableIntStateOf(0)
        private set

    private var bindEmailCountdownJob: Job? = null

    var bindPhone by mutableStateOf("")
        private set

    var bindPhoneCode by mutableStateOf("")
        private set

    var bindPhoneCountdown by mutableIntStateOf(0)
        private set

    private var bindPhoneCountdownJob: Job? = null

    // ==================== 验证方法 ====================

    /**
     * 验证手机号格式
     */
    val isPhoneValid: Boolean
        get() = phoneNumber.length == 11 && phoneNumber.all { it.isDigit() }

    /**
     * 是否可以发送验证码
     */
    val canSendCode: Boolean
        get() = isPhoneValid && countdown == 0

    /**
     * 是否可以登录（手机号）
     */
    val canLogin: Boolean
        get() = isPhoneValid && verificationCode.length >= 4 && isAgreed && !isLoading

    /**
     * 是否可以邮箱登录
     */
    val canLoginWithEmail: Boolean
        get() = email.contains("@") && password.length >= 6 && isAgreed && !isLoading

    // ==================== 手机号登录方法 ====================

    fun updatePhoneNumber(value: String) {
        // Rejects the whole value if it is longer than 11 chars or has any non-digit, keeping the
        // previous number; for example "138a" leaves phoneNumber unchanged. Empty input passes, so
        // the field can be cleared. Char.isDigit also accepts non-ASCII digits.
        if (value.length <= 11 && value.all { it.isDigit() }) {
            phoneNumber = value
        }
    }

    fun updateVerificationCode(value: String) {
        // Caps the code at 6 digits, so the ">= 4" test in canLogin allows codes of 4 to 6 digits.
        if (value.length <= 6 && value.all { it.isDigit() }) {
            verificationCode = value
        }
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
     * 发送验证码
     */
    fun sendVerificationCode() {
        // Returns while a countdown is running or while the number is not exactly 11 digits.
        if (!canSendCode) return

        viewModelScope.launch {
            toastMessage = "验证码已发送到 $phoneNumber"
            // Set before the loop starts so canSendCode turns false at once; the loop then ticks
            // 60, 59, … 0 about once per second, roughly 60 s in total.
            countdown = 60
            // Cancels any earlier loop before replacing the job, so two loops never decrement the
            // same counter.
            countdownJob?.cancel()
            countdownJob = viewModelScope.launch {
                while (countdown > 0) {
                    kotlinx.coroutines.delay(1000)
                    countdown--
                }
            }
        }
    }

    /**
     * 手机号登录
     */
    fun login() {
        // canLogin includes !isLoading, so a second tap during the 1.5 s wait is ignored.
        if (!canLogin) return

        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                kotlinx.coroutines.delay(1500)
                // Reached after the delay whatever phone number or code was entered.
                loginSuccess = true
            } catch (e: Exception) {
                errorMessage = "登录失败，请重试"
            } finally {
                // finally clears isLoading after success, failure or cancellation, so the login
                // guards can pass again.
                isLoading = false
            }
        }
    }

    /**
     * 微信登录
     */
    fun loginWithWeChat() {
        toastMessage = "微信登录功能需要配置 AppID，请先在微信开放平台注册"
    }

    // ==================== 邮箱登录方法 ====================

    fun updateEmail(value: String) {
        // No filtering here; the only checks are canLoginWithEmail's "@" test and its 6-char
        // minimum password.
        email = value
    }

    fun updatePassword(value: String) {
        password = value
    }

    /**
     * 邮箱密码登录
     */
    fun loginWithEmail() {
        if (!canLoginWithEmail) return

        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                kotlinx.coroutines.delay(1500)
                loginSuccess = true
                toastMessage = "邮箱登录成功"
            } catch (e: Exception) {
                errorMessage = "登录失败，请检查邮箱和密码"
            } finally {
                isLoading = false
            }
        }
    }

    // ==================== 忘记密码方法 ====================

    /**
     * 是否可以发送重置验证码
     */
    val canSendResetCode: Boolean
        get() = resetEmail.contains("@") && resetCountdown == 0

    /**
     * 是否可以重置密码
     */
    val canResetPassword: Boolean
        get() = resetEmail.contains("@") && resetCode.length >= 4

    /**
     * resetEmail needs only to contain "@" for both canSendResetCode and canResetPassword.
     */
    fun updateResetEmail(value: String) {
        resetEmail = value
    }

    fun updateResetCode(value: String) {
        if (value.length <= 6 && value.all { it.isDigit() }) {
            resetCode = value
        }
    }

    fun sendResetVerificationCode() {
        if (!canSendResetCode) return

        viewModelScope.launch {
            toastMessage = "验证码已发送到 $resetEmail"
            // Same countdown pattern as sendVerificationCode, but with its own counter and job, so
            // a running phone countdown does not block a reset code and vice versa.
            resetCountdown = 60
            resetCountdownJob?.cancel()
            resetCountdownJob = viewModelScope.launch {
                while (resetCountdown > 0) {
                    kotlinx.coroutines.delay(1000)
                    resetCountdown--
                }
            }
        }
    }

    fun resetPassword() {
        if (!canResetPassword) return
        // Shows the toast only when canResetPassword holds; otherwise it returns with no message.
        toastMessage = "密码重置成功，请使用新密码登录"
    }

    // ==================== 一键登录方法 ====================

    /**
     * 一键登录
     */
    fun oneTapLogin() {
        // Unlike the other logins, a missing agreement produces a toast instead of a silent
        // return; no phone number, email or code is required.
        if (!isAgreed) {
            toastMessage = "请先同意用户协议"
            return
        }

        viewModelScope.launch {
            isLoading = true
            try {
                kotlinx.coroutines.delay(1500)
                loginSuccess = true
                toastMessage = "一键登录成功"
            } catch (e: Exception) {
                errorMessage = "一键登录失败"
            } finally {
                isLoading = false
            }
        }
    }

    // ==================== 绑定邮箱方法 ====================

    val canSendBindEmailCode: Boolean
        get() = bindEmail.contains("@") && bindEmailCountdown == 0

    /**
     * Depends only on the address and a code of 4 to 6 digits; it does not check whether a code
     * was sent.
     */
    val canBindEmail: Boolean
        get() = bindEmail.contains("@") && bindEmailCode.length >= 4

    fun updateBindEmail(value: String) {
        bindEmail = value
    }

    fun updateBindEmailCode(value: String) {
        if (value.length <= 6 && value.all { it.isDigit() }) {
            bindEmailCode = value
        }
    }

    fun sendBindEmailVerificationCode() {
        if (!canSendBindEmailCode) return

        viewModelScope.launch {
            toastMessage = "验证码已发送到 $bindEmail"
            // Independent counter and job for the bind-email flow; other countdowns are
            // unaffected.
            bindEmailCountdown = 60
            bindEmailCountdownJob?.cancel()
            bindEmailCountdownJob = viewModelScope.launch {
                while (bindEmailCountdown > 0) {
                    kotlinx.coroutines.delay(1000)
                    bindEmailCountdown--
                }
            }
        }
    }

    fun bindEmailAccount() {
        if (!canBindEmail) return
        toastMessage = "邮箱绑定成功"
    }

    // ==================== 绑定手机号方法 ====================

    val canSendBindPhoneCode: Boolean
        get() = bindPhone.length == 11 && bindPhone.all { it.isDigit() } && bindPhoneCountdown == 0

    /**
     * Repeats the 11-digit test inline because isPhoneValid reads phoneNumber, not bindPhone.
     */
    val canBindPhone: Boolean
        get() = bindPhone.length == 11 && bindPhone.all { it.isDigit() } && bindPhoneCode.length >= 4

    fun updateBindPhone(value: String) {
        if (value.length <= 11 && value.all { it.isDigit() }) {
            bindPhone = value
        }
    }

    fun updateBindPhoneCode(value: String) {
        if (value.length <= 6 && value.all { it.isDigit() }) {
            bindPhoneCode = value
        }
    }

    fun sendBindPhoneVerificationCode() {
        if (!canSendBindPhoneCode) return

        viewModelScope.launch {
            toastMessage = "验证码已发送到 $bindPhone"
            // Independent counter and job for the bind-phone flow, ticking down from 60 like the
            // others.
            bindPhoneCountdown = 60
            bindPhoneCountdownJob?.cancel()
            bindPhoneCountdownJob = viewModelScope.launch {
                while (bindPhoneCountdown > 0) {
                    kotlinx.coroutines.delay(1000)
                    bindPhoneCountdown--
                }
            }
        }
    }

    fun bindPhoneAccount() {
        if (!canBindPhone) return
        toastMessage = "手机号绑定成功"
    }

    // ==================== 其他方法 ====================

    fun logout() {
        // Resets the login inputs and the agreement. The toast, isLoading, all countdowns and the
        // reset and bind fields are kept, so a running countdown still blocks a resend after
        // logout.
        loginSuccess = false
        phoneNumber = ""
        verificationCode = ""
        email = ""
        password = ""
        isAgreed = false
        errorMessage = null
    }

    override fun onCleared() {
        super.onCleared()
        // Stops all four countdown loops when the ViewModel is destroyed.
        countdownJob?.cancel()
        resetCountdownJob?.cancel()
        bindEmailCountdownJob?.cancel()
        bindPhoneCountdownJob?.cancel()
    }
}
