/*
 * Delete-account screen state: busy flag, one-shot success flag, pending toast.
 */
package com.velsano.toothbrush.ui.my

data class DeleteAccountUiState(
    val isSubmitting: Boolean = false,
    val submitSuccess: Boolean = false,
    val toastMessage: String? = null,
)
