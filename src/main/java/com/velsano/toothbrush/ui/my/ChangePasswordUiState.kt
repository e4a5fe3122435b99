package com.velsano.toothbrush.ui.my

import com.velsano.toothbrush.data.network.PasswordValidator

// [中文说明] 保存变更密码页对应的界面状态。
data class ChangePasswordUiState(
    val userKey: String = "",
    val userKeyType: String = "email",
    val identityCode: String = "",
    val countdown: Int = 0,
    val step: ChangePasswordStep = ChangePasswordStep.VERIFY_IDENTITY,
    val newPassword: String = "",
    val confirmPassword: String = "",
    val newPasswordVisible: Boolean = false,
    val confirmPasswordVisible: Boolean = false,
    val isSubmitting: Boolean = false,
    val isVerifying: Boolean = false,
    val submitSuccess: Boolean = false,
    val toastMessage: String? = null,
    val errorMessage: String? = null
) {
    // [中文说明] 用户标识非空且倒计时结束时才可发送验证码。
    val canSendCode: Boolean
        get() = userKey.isNotBlank() && countdown == 0

    // [中文说明] 用户标识非空且验证码至少 4 位时才可继续。
    val canContinue: Boolean
        get() = userKey.isNotBlank() && identityCode.length >= 4

    // [中文说明] 两次输入的密码一致且符合密码校验规则。
    fun isValid(): Boolean = newPassword == confirmPassword &&
            PasswordValidator.isValid(newPassword)
}
