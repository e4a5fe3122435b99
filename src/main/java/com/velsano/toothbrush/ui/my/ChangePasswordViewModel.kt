/*
 * Runs a two-step change-password flow through one StateFlow of ChangePasswordUiState. First a
 * code is sent to the current user key and checked with verifyIdentityCode, which moves the step
 * to SET_NEW_PASSWORD. Then the same code goes with the new password to changePassword. Each
 * action reads a snapshot of the state, checks its guards and launches in viewModelScope. Results
 * come back as toastMessage, errorMessage or submitSuccess, and the UI clears each one through its
 * matching clear or consume call.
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

/** 验证码发往当前账号（邮箱或手机号）时使用的用途 */
private const val IDENTITY_CODE_USAGE = "identity"

/**
 * 修改密码：先用发往当前账号的验证码认证身份，再用同一验证码设置新密码。
 */
class ChangePasswordViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(ChangePasswordUiState())
    val uiState: StateFlow<ChangePasswordUiState> = _uiState.asStateFlow()
    /**
     * Only one resend countdown runs at a time, because startCountdown and reset cancel this job
     * before doing anything else.
     */
    private var countdownJob: Job? = null

    fun updateUserKey(key: String, type: String) {
        _uiState.update { it.copy(userKey = key, userKeyType = type) }
    }

    fun updateVerificationCode(value: String) {
        // Keeps only digits and caps the code at six of them, so "12a3-4567" is stored as
        // "123456".
        _uiState.update { it.copy(identityCode = value.filter(Char::isDigit).take(6)) }
    }

    fun updateNewPassword(value: String) {
        // Input longer than 12 characters is ignored rather than truncated, so the field keeps its
        // previous value.
        if (value.length <= 12) _uiState.update { it.copy(newPassword = value) }
    }

    fun updateConfirmPassword(value: String) {
        if (value.length <= 12) _uiState.update { it.copy(confirmPassword = value) }
    }

    fun toggleNewPasswordVisibility() {
        _uiState.update { it.copy(newPasswordVisible = !it.newPasswordVisible) }
    }

    fun toggleConfirmPasswordVisibility() {
        _uiState.update { it.copy(confirmPasswordVisible = !it.confirmPasswordVisible) }
    }

    fun sendVerificationCode() {
        val state = _uiState.value
        // The request uses this snapshot, so later edits to the user key do not change a send that
        // is already in flight.
        if (!state.canSendCode) return
        viewModelScope.launch {
            authRepository.sendVerificationCode(state.userKey, state.userKeyType, IDENTITY_CODE_USAGE)
                .onSuccess {
                    _uiState.update { it.copy(toastMessage = "验证码已发送") }
                    startCountdown()
                }
                .onFailure { e ->
                    _uiState.update { it.copy(errorMessage = e.toastMessage("发送验证码失败")) }
                }
        }
    }

    fun continueToNewPassword() {
        val state = _uiState.value
        if (!state.canContinue || state.isVerifying) return
        // The flag is set before the coroutine starts, so a second tap is rejected by the guard
        // above instead of sending a duplicate verification.
        _uiState.update { it.copy(isVerifying = true) }
        viewModelScope.launch {
            authRepository.verifyIdentityCode(state.identityCode)
                .onSuccess {
                    _uiState.update { it.copy(isVerifying = false, step = ChangePasswordStep.SET_NEW_PASSWORD) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isVerifying = false, errorMessage = e.toastMessage("身份认证失败")) }
                }
        }
    }

    fun submitChangePassword() {
        val state = _uiState.value
        if (!state.isValid() || state.isSubmitting) return
        _uiState.update { it.copy(isSubmitting = true) }
        viewModelScope.launch {
            // The code that was verified in the first step is sent again here as proof of
            // identity.
            authRepository.changePassword(state.newPassword, state.identityCode)
                .onSuccess {
                    _uiState.update { it.copy(isSubmitting = false, submitSuccess = true) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isSubmitting = false, errorMessage = e.toastMessage("修改密码失败")) }
                }
        }
    }

    /** 第二步返回第一步时返回 true；已在第一步时返回 false，由调用方离开页面 */
    fun goBackStep(): Boolean {
        if (_uiState.value.step != ChangePasswordStep.SET_NEW_PASSWORD) return false
        _uiState.update { it.copy(step = ChangePasswordStep.VERIFY_IDENTITY) }
        return true
    }

    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun consumeSubmitSuccess() {
        _uiState.update { it.copy(submitSuccess = false) }
    }

    fun reset() {
        // Cancelling first stops the old countdown from decrementing the fresh default state.
        countdownJob?.cancel()
        _uiState.value = ChangePasswordUiState()
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        _uiState.update { it.copy(countdown = 60) }
        // The loop re-reads the live state on each pass, so starting from 60 it makes 60
        // one-second decrements and then ends at 0.
        countdownJob = viewModelScope.launch {
            while (_uiState.value.countdown > 0) {
                delay(1_000)
                _uiState.update { it.copy(countdown = it.countdown - 1) }
            }
        }
    }
}
