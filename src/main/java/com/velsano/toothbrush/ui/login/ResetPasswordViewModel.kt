/*
 * Holds the two-step password reset form as Compose state. The user enters an email and asks for a
 * code, which starts a 60-second resend countdown, then moves on to set and confirm a new password
 * that is sent with the code. Input setters filter values, and the canSendCode, canContinue and
 * canConfirm getters gate sendVerificationCode, goToNextStep and resetPassword. Outcomes surface
 * through toastMessage, errorMessage and submitSuccess, which the screen clears with the matching
 * clear and consume calls. reset() returns every field to its starting value and stops the
 * countdown.
 */
package com.velsano.toothbrush.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.data.network.PasswordValidator
import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ResetPasswordViewModel(
    private val authRepository: AuthRepository? = null
) : ViewModel() {
    var email by mutableStateOf("")
        private set

    var code by mutableStateOf("")
        private set

    var newPassword by mutableStateOf("")
        private set

    var confirmPassword by mutableStateOf("")
        private set

    var step by mutableStateOf(ResetPasswordStep.VERIFY_EMAIL)
        private set

    var countdown by mutableIntStateOf(0)
        private set

    var toastMessage by mutableStateOf<String?>(null)
        private set

    var submitSuccess by mutableStateOf(false)
        private set

    var isLoading by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Kept so that a new countdown, reset() or onCleared can cancel the running loop.
     */
    private var countdownJob: Job? = null

    /**
     * Sending stays blocked while the countdown runs, so a resend only opens once it reaches 0.
     */
    val canSendCode: Boolean
        get() = email.contains("@") && countdown == 0

    /**
     * Only checks for an @ and a code of at least four digits, while updateCode caps it at six.
     */
    val canContinue: Boolean
        get() = email.contains("@") && code.length >= 4

    /**
     * Two empty fields also match, so whether the password is accepted rests on PasswordValidator.
     */
    val canConfirm: Boolean
        get() = confirmPassword == newPassword &&
            PasswordValidator.isValid(newPassword)

    fun updateEmail(value: String) {
        email = value
    }

    fun updateCode(value: String) {
        // Rejects the whole edit rather than trimming it, so typing a letter or a seventh digit
        // leaves the code unchanged; an empty string passes, so clearing the field works.
        if (value.length <= 6 && value.all { it.isDigit() }) {
            code = value
        }
    }

    fun updateNewPassword(value: String) {
        // Edits over 12 characters are dropped, not truncated, and the same limit applies to the
        // confirmation field.
        if (value.length <= 12) {
            newPassword = value
        }
    }

    fun updateConfirmPassword(value: String) {
        if (value.length <= 12) {
            confirmPassword = value
        }
    }

    fun goToNextStep() {
        if (canContinue) {
            step = ResetPasswordStep.SET_NEW_PASSWORD
        }
    }

    /**
     * Returns true when it handled back by returning to the email step, and false on the first
     * step, leaving the back action to the caller.
     */
    fun goBackStep(): Boolean {
        if (step == ResetPasswordStep.SET_NEW_PASSWORD) {
            step = ResetPasswordStep.VERIFY_EMAIL
            return true
        }
        return false
    }

    fun clearToast() {
        toastMessage = null
    }

    fun clearError() {
        errorMessage = null
    }

    fun consumeSubmitSuccess() {
        submitSuccess = false
    }

    /**
     * 发送验证码
     */
    fun sendVerificationCode() {
        if (!canSendCode) return
        viewModelScope.launch {
            // Without a repository the send is only simulated locally, and it still starts the
            // countdown.
            if (authRepository == null) {
                // Mock: 无 Repository 时走本地模拟
                toastMessage = "验证码已发送到 $email"
                startCountdown()
                return@launch
            }
            val result = authRepository.sendVerificationCode(
                account = email,
                type = "email",
                scene = "reset_password"
            )
            result
                .onSuccess {
                    toastMessage = "验证码已发送到 $email"
                    startCountdown()
                }
                .onFailure { error ->
                    toastMessage = error.toastMessage("发送验证码失败")
                }
        }
    }

    /**
     * 重置密码
     */
    fun resetPassword() {
        if (!canConfirm) return
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            // Unlike sending, a missing repository here is reported as an error rather than
            // simulated.
            if (authRepository == null) {
                errorMessage = "服务未初始化，请重试"
                isLoading = false
                return@launch
            }
            val result = authRepository.resetPassword(
                account = email,
                accountType = "email",
                newPassword = newPassword,
                verificationCode = code
            )
            result
                .onSuccess {
                    toastMessage = "密码重置成功，请使用新密码登录"
                    submitSuccess = true
                }
                .onFailure { error ->
                    errorMessage = error.toastMessage("密码重置失败")
                }
            // Runs after either outcome, so loading stops on success and failure alike.
            isLoading = false
        }
    }

    private fun startCountdown() {
        // Set before launching so that canSendCode turns false at once; cancelling the previous
        // job keeps two loops from decrementing the same counter.
        countdown = 60
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // Starting from 60, one decrement per second reaches 0 after about 60 seconds, which
            // ends the loop.
            while (countdown > 0) {
                delay(1000)
                countdown -= 1
            }
        }
    }

    fun reset() {
        // Cancelled before countdown is zeroed so that a running loop cannot keep counting
        // afterwards.
        countdownJob?.cancel()
        email = ""
        code = ""
        newPassword = ""
        confirmPassword = ""
        step = ResetPasswordStep.VERIFY_EMAIL
        countdown = 0
        toastMessage = null
        submitSuccess = false
        isLoading = false
        errorMessage = null
    }

    override fun onCleared() {
        super.onCleared()
        countdownJob?.cancel()
    }
}
