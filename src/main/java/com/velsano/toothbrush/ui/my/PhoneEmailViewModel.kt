/*
 * Backs a screen that rebinds the account's phone number or email with a verification code. Each
 * input handler copies a new value into the immutable state in a StateFlow that the UI observes.
 * Sending a code starts a one-second countdown job on success, and each submit sets isSubmitting,
 * calls the repository, then sets submitSuccess or a toast. toastMessage and submitSuccess stay
 * set until clearToast and consumeSubmitSuccess clear them.
 */
package com.velsano.toothbrush.ui.my

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 手机号最大位数，输入时超出部分被截断 */
private const val PhoneNumberMaxLength = 11

class PhoneEmailViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(PhoneEmailUiState())
    val uiState: StateFlow<PhoneEmailUiState> = _uiState.asStateFlow()
    private var countdownJob: Job? = null

    fun onPhoneChange(value: String) {
        // Strips non-digits before truncating, so "138 0013-8000" becomes "13800138000" and a
        // 13-digit paste keeps only its first 11 digits.
        _uiState.update { it.copy(phone = value.filter(Char::isDigit).take(PhoneNumberMaxLength)) }
    }

    fun setEmail(value: String) {
        _uiState.update { it.copy(email = value) }
    }

    fun setVerificationCode(value: String) {
        _uiState.update { it.copy(verificationCode = value) }
    }

    fun clearEmail() {
        _uiState.update { it.copy(email = "") }
    }

    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    fun consumeSubmitSuccess() {
        _uiState.update { it.copy(isSubmitting = false, submitSuccess = false) }
    }

    /**
     * 发送验证码：
     * - 手机号有效时发往手机号：type=phone, scene=change_phone
     * - 否则发往邮箱：type=email, scene=change_email
     */
    fun sendVerificationCode() {
        if (!_uiState.value.canSendCode) return
        val state = _uiState.value
        // The phone takes priority: when isPhoneValid holds, the code goes to the phone even if an
        // email is also filled in.
        val target = if (state.isPhoneValid()) state.phone else state.email
        val type = if (state.isPhoneValid()) "phone" else "email"
        val scene = if (type == "phone") "change_phone" else "change_email"
        viewModelScope.launch {
            authRepository.sendVerificationCode(target, type, scene).onSuccess {
                _uiState.update { s -> s.copy(toastMessage = "验证码已发送") }
                startCountdown()
            }.onFailure { error ->
                _uiState.update { it.copy(toastMessage = error.toastMessage("发送验证码失败")) }
            }
        }
    }

    /**
     * 提交新手机号 + 验证码，调用后端换绑接口。
     */
    fun submitPhone() {
        // The state is read once here, so the request sends the values present at call time even
        // if the user edits during the request.
        val state = _uiState.value
        if (!state.isPhoneValid() || !state.isCodeFilled()) return
        // Set before the coroutine starts, so the UI shows the pending state at once; both result
        // branches set it back to false.
        _uiState.update { it.copy(isSubmitting = true) }
        viewModelScope.launch {
            authRepository.changePhone(state.phone, state.verificationCode).onSuccess {
                _uiState.update { s -> s.copy(isSubmitting = false, submitSuccess = true, toastMessage = "手机号修改成功") }
            }.onFailure { error ->
                _uiState.update { s -> s.copy(isSubmitting = false, toastMessage = error.toastMessage("修改手机号失败")) }
            }
        }
    }

    /**
     * 提交新邮箱 + 验证码，调用后端换绑接口。
     */
    fun submitEmailChange() {
        val state = _uiState.value
        if (!state.isEmailValid() || !state.isCodeFilled()) return
        _uiState.update { it.copy(isSubmitting = true) }
        viewModelScope.launch {
            authRepository.changeEmail(state.email, state.verificationCode).onSuccess {
                _uiState.update { s -> s.copy(isSubmitting = false, submitSuccess = true, toastMessage = "邮箱修改成功") }
            }.onFailure { error ->
                _uiState.update { s -> s.copy(isSubmitting = false, toastMessage = error.toastMessage("修改邮箱失败")) }
            }
        }
    }

    /**
     * Cancels the countdown before restoring defaults, so no running loop keeps decrementing the
     * new state.
     */
    fun reset() {
        countdownJob?.cancel()
        _uiState.update { PhoneEmailUiState() }
    }

    private fun startCountdown() {
        // Cancelling the previous loop keeps a resend from running two loops that would decrement
        // twice per second.
        countdownJob?.cancel()
        _uiState.update { it.copy(countdown = 60) }
        countdownJob = viewModelScope.launch {
            // Starting at 60, the loop makes 60 one-second steps and stops once countdown reaches
            // 0.
            while (_uiState.value.countdown > 0) {
                delay(1_000)
                _uiState.update { s -> s.copy(countdown = s.countdown - 1) }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        countdownJob?.cancel()
    }
}
