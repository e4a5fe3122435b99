package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DeviceSettingsViewModel(
    private val deviceRepository: DeviceRepository? = null,
    private val deleteDeviceRequest: (suspend (String) -> Result<Unit>)? = null,
    private val updateDeviceSettingsRequest: (suspend (String, Map<String, Any?>) -> Result<Unit>)? = null,
    private val checkDeviceAgreementConsentRequest: (suspend (String) -> Result<Boolean>)? = null
) : ViewModel() {
    private val _uiState = MutableStateFlow(DeviceSettingsUiState())
    private var currentDeviceId: String = ""
    fun loadDeviceAgreementConsent(force: Boolean = false) {
        // Captured before launching so the callbacks can tell whether the device changed while the
        // request was running.
        val targetDeviceId = currentDeviceId
        if (targetDeviceId.isBlank()) {
            // With no device selected, this clears any loading flag and consent and sets an error
            // instead of sending a request.
            _uiState.value = _uiState.value.copy(
                isDeviceAgreementConsentLoading = false,
                isDeviceAgreementConsented = false,
                deviceAgreementConsentErrorMessage = "缺少设备信息"
            )
            return
        }
        // Without force, a check already in flight is not duplicated. With force, a second request
        // can overlap, and whichever finishes last sets the state.
        if (!force && _uiState.value.isDeviceAgreementConsentLoading) {
            return
        }
        _uiState.value = _uiState.value.copy(
            isDeviceAgreementConsentLoading = true,
            deviceAgreementConsentErrorMessage = null
        )
        viewModelScope.launch {
            val result = requestCheckDeviceAgreementConsent(targetDeviceId)
            result.onSuccess { isAgreed ->
                // Ignore results for a device that is no longer the current one.
                if (currentDeviceId != targetDeviceId) return@onSuccess
                _uiState.value = _uiState.value.copy(
                    isDeviceAgreementConsentLoading = false,
                    isDeviceAgreementConsented = isAgreed,
                    deviceAgreementConsentErrorMessage = null
                )
            }
            result.onFailure { error ->
                if (currentDeviceId != targetDeviceId) return@onFailure
                // A failed check counts as not consented.
                _uiState.value = _uiState.value.copy(
                    isDeviceAgreementConsentLoading = false,
                    isDeviceAgreementConsented = false,
                    deviceAgreementConsentErrorMessage = error.toastMessage("检查设备协议授权失败")
                )
            }
        }
    }

    /**
     * Clears only the message; the consent flag is kept.
     */
    fun consumeDeviceAgreementConsentError() {
        _uiState.value = _uiState.value.copy(deviceAgreementConsentErrorMessage = null)
    }

    suspend fun factoryResetCurrentDevice(): Result<String> {
        // This local copy shadows the property, so the id returned on success is the one that was
        // reset, even if the current device changes during the call.
        val currentDeviceId = currentDeviceId
        if (currentDeviceId.isBlank()) {
            return Result.failure(IllegalStateException("Current device id is blank"))
        }
        return requestFactoryResetToothbrush(currentDeviceId).map { currentDeviceId }
    }

    private suspend fun requestDeleteDevice(did: String): Result<Unit> {
        // An injected request takes precedence over the repository. With neither, the call returns
        // a failure instead of throwing.
        deleteDeviceRequest?.let { return it(did) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.deleteDevice(did)
    }

    private suspend fun requestCheckDeviceAgreementConsent(did: String): Result<Boolean> {
        checkDeviceAgreementConsentRequest?.let { return it(did) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.checkDeviceAgreementConsent(did)
    }

    private suspend fun requestUpdateDeviceSettings(
        did: String,
        settings: Map<String, Any?>
    ): Result<Unit> {
        updateDeviceSettingsRequest?.let { return it(did, settings) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.updateDeviceSettings(did, settings)
    }
}
