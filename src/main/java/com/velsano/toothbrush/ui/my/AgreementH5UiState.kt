package com.velsano.toothbrush.ui.my

/**
 * The defaults describe an idle state: every flag is false, and there is no content or message.
 */
data class AgreementH5UiState(
    val title: String = "",
    val isLoading: Boolean = false,
    val isRevoking: Boolean = false,
    val isConsenting: Boolean = false,
    val revokeSuccess: Boolean = false,
    val consentSuccess: Boolean = false,
    val url: String? = null,
    val html: String? = null,
    val errorMessage: String? = null,
    val toastMessage: String? = null,
)
