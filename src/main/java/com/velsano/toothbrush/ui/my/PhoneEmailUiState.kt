/*
 * Holds the phone and email binding form as an immutable value, with validity checks computed from
 * its current fields.
 */
package com.velsano.toothbrush.ui.my

data class PhoneEmailUiState(
    val phone: String = "",
    val email: String = "",
    val verificationCode: String = "",
    val countdown: Int = 0,
    val isSubmitting: Boolean = false,
    val submitSuccess: Boolean = false,
    val toastMessage: String? = null
) {
    /**
     * Requires exactly 11 digit characters: "13800138000" passes, while "+8613800138000" fails on
     * length.
     */
    fun isPhoneValid(): Boolean = phone.length == 11 && phone.all { it.isDigit() }
    fun isEmailValid(): Boolean = email.contains("@") && email.contains(".")
    fun isCodeFilled(): Boolean = verificationCode.isNotEmpty()
    val canSendCode: Boolean get() = countdown == 0
}
