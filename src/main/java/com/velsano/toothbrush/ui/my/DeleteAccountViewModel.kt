/*
 * Runs account deletion through AuthRepository and publishes its progress as one StateFlow of
 * DeleteAccountUiState. deleteAccount sets the busy flag, and the coroutine's result then sets
 * either submitSuccess or a toast message. clearToast and consumeSubmitSuccess clear those
 * one-shot fields, and reset restores every default.
 */
package com.velsano.toothbrush.ui.my

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.ui.common.toastMessage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeleteAccountViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(DeleteAccountUiState())
    val uiState: StateFlow<DeleteAccountUiState> = _uiState.asStateFlow()

    fun deleteAccount() {
        // Ignores repeat calls while a request is still pending, so double taps send one delete.
        if (_uiState.value.isSubmitting) return
        // Nulling the old toast first lets an identical failure message register as a new
        // StateFlow value.
        _uiState.update { it.copy(isSubmitting = true, toastMessage = null) }
        viewModelScope.launch {
            authRepository.deleteUser()
                .onSuccess {
                    _uiState.update { it.copy(isSubmitting = false, submitSuccess = true) }
                }
                .onFailure { e ->
                    _uiState.update {
                        // Failure leaves submitSuccess false, so only the toast signals the error.
                        it.copy(
                            isSubmitting = false,
                            toastMessage = toastMessage(e, "删除账号失败"),
                        )
                    }
                }
        }
    }

    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    fun consumeSubmitSuccess() {
        _uiState.update { it.copy(isSubmitting = false, submitSuccess = false) }
    }

    fun reset() {
        _uiState.value = DeleteAccountUiState()
    }
}
