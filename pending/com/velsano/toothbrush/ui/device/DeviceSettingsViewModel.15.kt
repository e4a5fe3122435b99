package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the firmware check and upgrade flow for one device, publishing every step through
 * _uiState.
 */
class DeviceSettingsViewModel : ViewModel() {
    private var firmwareUpgradeJob: Job? = null

    private val _uiState = MutableStateFlow(DeviceSettingsUiState())

    private var currentDeviceId: String = ""

    fun checkFirmwareUpdate() {
        // Non-owners get a silent no-op, and the state is left unchanged.
        if (!_uiState.value.isOwner) {
            return
        }
        // Captured once so the request and polling use the id from call time.
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            _uiState.value =
                _uiState.value.copy(
                    isFirmwareLoading = false,
                    firmwareError = "设备信息缺失",
                    firmwareState = FirmwareState.FAILED,
                )
            return
        }
        // Stops any upgrade polling still running, so it cannot overwrite the state of this new
        // check.
        firmwareUpgradeJob?.cancel()
        _uiState.value =
            _uiState.value.copy(
                isFirmwareLoading = true,
                firmwareError = null,
            )
        viewModelScope.launch {
            requestCheckFirmwareUpgrade(deviceId)
                .onSuccess { response ->
                    // Blank versions from the cloud fall back to what is already known.
                    val currentFirmware =
                        response?.currentFirmwareVersion?.ifBlank { _uiState.value.currentFirmware }
                            ?: _uiState.value.currentFirmware
                    // A blank or missing latest version falls back to the current one. For
                    // example, a null firmwareVersion with current "1.2" gives latest "1.2".
                    val latestFirmware =
                        response?.firmwareVersion?.ifBlank { currentFirmware } ?: currentFirmware
                    val hasUpgrade = hasFirmwareUpgrade(response, currentFirmware, latestFirmware)
                    _uiState.value =
                        _uiState.value.copy(
                            currentFirmware = currentFirmware,
                            latestFirmware = latestFirmware,
                            isFirmwareLoading = false,
                            firmwareError = null,
                            firmwareState = if (hasUpgrade) FirmwareState.NEW_VERSION else FirmwareState.UP_TO_DATE,
                        )
                }.onFailure {
                    _uiState.value =
                        _uiState.value.copy(
                            isFirmwareLoading = false,
                            firmwareError = "检查固件更新失败",
                            firmwareState = FirmwareState.FAILED,
                        )
                }
        }
    }

    fun startFirmwareUpdate() {
        if (!_uiState.value.isOwner) {
            return
        }
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            _uiState.value =
                _uiState.value.copy(
                    isFirmwareLoading = false,
                    firmwareError = "设备信息缺失",
                    firmwareState = FirmwareState.FAILED,
                )
            return
        }
        // Stops earlier polling before a new upgrade starts, so only one poll loop updates
        // progress.
        firmwareUpgradeJob?.cancel()
        _uiState.value =
            _uiState.value.copy(
                isFirmwareLoading = true,
                firmwareError = null,
                firmwareState = FirmwareState.DOWNLOADING,
                firmwareProgress = 0f,
            )
        viewModelScope.launch {
            val checkResult = requestCheckFirmwareUpgrade(deviceId)
            // A failed check aborts before any start request reaches the device.
            if (checkResult.exceptionOrNull() != null) {
                _uiState.value =
                    _uiState.value.copy(
                        isFirmwareLoading = false,
                        firmwareError = "检查固件更新失败",
                        firmwareState = FirmwareState.FAILED,
                    )
                return@launch
            }
            val checkResponse = checkResult.getOrNull()
            val resolvedCurrentFirmware =
                checkResponse?.currentFirmwareVersion?.ifBlank { _uiState.value.currentFirmware }
                    ?: _uiState.value.currentFirmware
            val resolvedLatestFirmware =
                checkResponse?.firmwareVersion?.ifBlank { resolvedCurrentFirmware } ?: resolvedCurrentFirmware
            val hasUpgrade = hasFirmwareUpgrade(checkResponse, resolvedCurrentFirmware, resolvedLatestFirmware)
            if (!hasUpgrade) {
                _uiState.value =
                    _uiState.value.copy(
                        currentFirmware = resolvedCurrentFirmware,
                        latestFirmware = resolvedLatestFirmware,
                        isFirmwareLoading = false,
                        firmwareError = null,
                        firmwareState = FirmwareState.UP_TO_DATE,
                    )
                return@launch
            }
            // The resolved versions are stored before the start request, so they stay shown if
            // that request fails.
            _uiState.value =
                _uiState.value.copy(
                    currentFirmware = resolvedCurrentFirmware,
                    latestFirmware = resolvedLatestFirmware,
                )
            val startResult = requestStartFirmwareUpgrade(deviceId)
            if (startResult.exceptionOrNull() == null) {
                // Follows the upgrade progress after the device accepted the request.
                firmwareUpgradeJob =
                    launch {
                        pollFirmwareUpgradeStatus(deviceId)
                    }
                return@launch
            }
            _uiState.value =
                _uiState.value.copy(
                    isFirmwareLoading = false,
                    firmwareError = "启动固件升级失败",
                    firmwareState = FirmwareState.FAILED,
                )
        }
    }

    fun retryFirmwareUpdate() {
        // Clears the error first so it is gone even when startFirmwareUpdate returns early for a
        // non-owner.
        _uiState.value = _uiState.value.copy(firmwareError = null)
        startFirmwareUpdate()
    }
}
