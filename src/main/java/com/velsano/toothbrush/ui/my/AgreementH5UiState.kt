/*
 * Holds one immutable state for the agreement screen: title, loading, revoke and consent flags
 * with their success flags, optional url or html content, and optional error and toast text.
 */
package com.velsano.toothbrush.ui.my

data class AgreementH5UiState(
    val title: String = "",
    val isLoading: Boolean = false,
    val isRevoking: Boolean = false,
    val isConsenting: Boolean = false,
    val isRevokeSuccess: Boolean = false,
    val isConsentSuccess: Boolean = false,
    val url: String? = null,
    val html: String? = null,
    val errorMessage: String? = null,
    val toast: String? = null,
)
