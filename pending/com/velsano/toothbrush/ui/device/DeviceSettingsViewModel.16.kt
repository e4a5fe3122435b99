package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 设备设置 ViewModel
 * 
 * 负责管理设备设置页的状态和操作，包括：
 * - 固件升级
 * - 恢复出厂设置
 * - 成员共享管理
 */
class DeviceSettingsViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(DeviceSettingsUiState())

    private var countdownJob: Job? = null

    // 最多轮询 20 次，每次间隔 1.5 秒
    internal suspend fun pollFirmwareUpgradeProgress(did: String) {
        repeat(20) {
            val result = requestGetDeviceInfo(did, source = "cache")
            result.onFailure {
                _uiState.value = _uiState.value.copy(
                    isProcessing = false,
                    firmwareMessage = "获取升级进度失败",
                    firmwareState = FirmwareState.FAILED
                )
                // This return leaves pollFirmwareUpgradeProgress itself, not just the repeat
                // block, so the timeout state below is skipped.
                return
            }

            val data = result.getOrThrow()
            val status = data.toFirmwareUpgradeStatus()
            val latestFirmware = data.firstStringByKeys("firmwareVersion", "firmware_version")

            if (status.isFailed) {
                _uiState.value = _uiState.value.copy(
                    isProcessing = false,
                    firmwareMessage = "获取升级进度失败",
                    firmwareState = FirmwareState.FAILED
                )
                return
            }

            if (status.isCompleted) {
                _uiState.value = _uiState.value.copy(
                    currentFirmware = latestFirmware ?: _uiState.value.currentFirmware,
                    isProcessing = false,
                    firmwareMessage = null,
                    firmwareState = FirmwareState.SUCCESS_RECONNECT,
                    firmwareProgress = 1.0f
                )
                return
            }

            // A missing progress counts as 0, and values are clamped before scaling, so 37 gives
            // 0.37 and 150 gives 1.0.
            val progress = (status.progress ?: 0).coerceIn(0, 100) / 100.0f
            _uiState.value = _uiState.value.copy(
                currentFirmware = latestFirmware ?: _uiState.value.currentFirmware,
                isProcessing = true,
                firmwareMessage = null,
                firmwareState = FirmwareState.DOWNLOADING,
                firmwareProgress = progress
            )

            delay(1500)
        }

        // Reached only when no poll reported completion or failure, after about 20 × 1.5 s = 30 s.
        _uiState.value = _uiState.value.copy(
            isProcessing = false,
            firmwareMessage = "固件升级超时",
            firmwareState = FirmwareState.FAILED
        )
    }

    fun startFactoryResetCountdown() {
        // Cancels any running countdown so two jobs never write the value at once.
        countdownJob?.cancel()
        _uiState.value = _uiState.value.copy(
            factoryResetCountdown = 5,
            isFactoryResetComplete = false
        )

        countdownJob = viewModelScope.launch {
            repeat(5) { index ->
                delay(1000)
                // Index 0..4 maps to 4..0, so the value reaches 0 before completion is flagged.
                val nextCountdown = 4 - index
                _uiState.value = _uiState.value.copy(factoryResetCountdown = nextCountdown)
            }

            _uiState.value = _uiState.value.copy(isFactoryResetComplete = true)
        }
    }

    fun updateSharingQuery(query: String) {
        _uiState.value = _uiState.value.copy(sharingQuery = query)
    }

}
