/*
 * Drives an agreement H5 screen: it loads one agreement document (URL or HTML) for a type and
 * region and runs revoke and consent authorization requests, publishing all results through a
 * single StateFlow of AgreementH5UiState. Each request goes through a private helper that uses an
 * injected function when one is given and the repository otherwise. currentType and loadJob tie
 * reload skipping, retry and cancellation to the most recent load. The toast and success flags are
 * one-shot values that the UI resets through clearToast and the consume methods.
 */
package com.velsano.toothbrush.ui.my

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.data.network.AgreementDocument
import com.velsano.toothbrush.data.network.AgreementH5Type
import com.velsano.toothbrush.data.network.AgreementRepository
import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The optional request lambdas replace the matching repository calls when they are non-null;
 * regionProvider is called again on every load.
 */
class AgreementH5ViewModel(
    private val repository: AgreementRepository,
    private val regionProvider: () -> String = ::defaultAgreementRegion,
    private val loadAgreementRequest: (suspend (AgreementH5Type, String) -> Result<AgreementDocument>)? = null,
    private val revokeAgreementRequest: (suspend () -> Result<Unit>)? = null,
    private val consentAgreementRequest: (suspend () -> Result<Unit>)? = null
) : ViewModel() {
    private val _uiState = MutableStateFlow(AgreementH5UiState())
    val uiState: StateFlow<AgreementH5UiState> = _uiState.asStateFlow()
    /**
     * Last type passed to loadAgreement; it stays null until the first load, and retry reuses it.
     */
    private var currentType: AgreementH5Type? = null
    /**
     * Holds only the newest load, so starting another load can cancel the one still running.
     */
    private var loadJob: Job? = null

    /**
     * force skips the early-return checks. For example, calling again with the same type while url
     * is set returns without a request, whereas a different type always reloads.
     */
    fun loadAgreement(type: AgreementH5Type, force: Boolean = false) {
        val current = _uiState.value
        // Skip reloading when the same agreement is already loading or has content
        if (!force && currentType == type) {
            if (current.isLoading) {
                return
            }
            if (!current.url.isNullOrBlank()) {
                return
            }
            if (!current.html.isNullOrBlank()) {
                return
            }
        }

        currentType = type
        // Clears the previous document, error and toast before the request, so the screen never
        // shows stale content with the new title.
        _uiState.update {
            it.copy(
                title = type.title,
                isLoading = true,
                url = null,
                html = null,
                errorMessage = null,
                toast = null
            )
        }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // ensureActive throws if this job was cancelled while the request ran, so a superseded
            // load never writes its result over a newer one.
            requestAgreement(type, regionProvider())
                .also { ensureActive() }
                .onSuccess { document ->
                    _uiState.update {
                        it.copy(
                            title = type.title,
                            isLoading = false,
                            url = document.url,
                            html = document.html,
                            errorMessage = null
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update {
                        it.copy(
                            title = type.title,
                            isLoading = false,
                            url = null,
                            html = null,
                            errorMessage = throwable.message ?: "获取协议内容失败"
                        )
                    }
                }
        }
    }

    fun retry() {
        // Does nothing before the first load.
        val type = currentType ?: return
        loadAgreement(type, force = true)
    }

    fun revokeAgreementAuthorization() {
        // Revoke and consent share this guard: while either request is in flight, both methods
        // return at once, so only one authorization request runs at a time.
        if (_uiState.value.isRevoking || _uiState.value.isConsenting) {
            return
        }
        // Resets the success flag first, so a stale true from an earlier revoke cannot be observed
        // while this one runs.
        _uiState.update { it.copy(isRevoking = true, isRevokeSuccess = false, toast = null) }
        viewModelScope.launch {
            requestRevokeAgreement()
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isRevoking = false,
                            isRevokeSuccess = true,
                            toast = "取消授权成功"
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update {
                        it.copy(
                            isRevoking = false,
                            toast = throwable.toastMessage("取消授权失败")
                        )
                    }
                }
        }
    }

    fun consentAgreementAuthorization() {
        if (_uiState.value.isRevoking || _uiState.value.isConsenting) {
            return
        }
        // Mirrors the revoke flow, using the consent flags.
        _uiState.update { it.copy(isConsenting = true, isConsentSuccess = false, toast = null) }
        viewModelScope.launch {
            requestConsentAgreement()
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isConsenting = false,
                            isConsentSuccess = true,
                            toast = "授权成功"
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update {
                        it.copy(
                            isConsenting = false,
                            toast = throwable.toastMessage("协议授权失败")
                        )
                    }
                }
        }
    }

    /**
     * The UI calls these after it has handled the one-shot values, so they are not acted on again
     * when the state is collected again.
     */
    fun clearToast() {
        _uiState.update { it.copy(toast = null) }
    }

    fun consumeRevokeSuccess() {
        _uiState.update { it.copy(isRevokeSuccess = false) }
    }

    fun consumeConsentSuccess() {
        _uiState.update { it.copy(isConsentSuccess = false) }
    }

    // Injected request functions take precedence over the repository
    private suspend fun requestAgreement(
        type: AgreementH5Type,
        region: String
    ): Result<AgreementDocument> {
        // Result is non-null, so the repository is used only when no lambda was injected, never as
        // a fallback after a failed injected call.
        return loadAgreementRequest?.invoke(type, region) ?: repository.getAgreementH5(type, region)
    }

    private suspend fun requestRevokeAgreement(): Result<Unit> {
        return revokeAgreementRequest?.invoke() ?: repository.revokeAgreementAuthorization()
    }

    private suspend fun requestConsentAgreement(): Result<Unit> {
        return consentAgreementRequest?.invoke() ?: repository.consentAgreementAuthorization()
    }
}

// [中文说明] 根据国家代码推导 H5 统一资源标识符(URL）中使用的字母区域编码。
internal fun defaultAgreementRegion(): String {
    // Uppercasing with Locale.US avoids locale-specific case rules. For example, " us " becomes
    // "US", and a locale with no country gives an empty string, which becomes "CN".
    return Locale.getDefault().country
        .trim()
        .uppercase(Locale.US)
        .ifBlank {
            "CN"
        }
}
