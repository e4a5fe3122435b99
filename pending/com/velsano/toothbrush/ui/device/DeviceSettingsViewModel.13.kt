package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DeviceSettingsViewModel(
    private val deviceRepository: DeviceRepository? = null,
    private val getDeviceInfoRequest: (suspend (String, String) -> Result<Map<String, Any?>>)? = null,
) : ViewModel() {
    private val _uiState = MutableStateFlow(DeviceSettingsUiState())
    private var currentDeviceId: String = ""
    private var confirmedSettingsState: DeviceSettingsUiState? = null
    private var voicePackPollingJob: Job? = null

    fun setTimerReminderOption(option: TimerReminderOption) {
        _uiState.value = _uiState.value.copy(timerReminderOption = option)
    }

    fun setVoicePack(option: VoicePackOption) {
        val did = currentDeviceId
        if (did.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "设备信息缺失")
            return
        }
        // Ignore further selections while a switch is in progress.
        if (_uiState.value.isVoicePackSwitching) {
            return
        }
        val previousState = _uiState.value
        // The new key is shown right away and rolled back on failure.
        _uiState.value = previousState.copy(
            isVoicePackSwitching = true,
            voicePackProgress = 0,
            voicePackStatusText = "正在切换语音包...",
            selectedVoicePackKey = option.normalizedKey,
        )
        viewModelScope.launch {
            requestUpdateToothbrushVoicePack(did, option.key)
                .onSuccess {
                    // Drop the result if another device was loaded while the request was in
                    // flight, so stale data never lands in the current device's state.
                    if (currentDeviceId != did) {
                        return@launch
                    }
                    // With neither info source there is nothing to poll, so the switch ends as
                    // soon as the update request succeeds.
                    if (deviceRepository != null || getDeviceInfoRequest != null) {
                        // The key selected before this switch is kept as the fallback, and polling
                        // restores it if the device reports failure or times out.
                        startVoicePackStatusPolling(did, previousState.selectedVoicePackKey)
                    } else {
                        _uiState.value = _uiState.value.copy(
                            isVoicePackSwitching = false,
                            voicePackProgress = null,
                            voicePackStatusText = null,
                        )
                    }
                }
                .onFailure { error ->
                    if (currentDeviceId != did) {
                        return@launch
                    }
                    // Cancel any running poll so it cannot overwrite the restored selection.
                    voicePackPollingJob?.cancel()
                    _uiState.value = _uiState.value.copy(
                        errorMessage = error.toastMessage("语音包更新失败"),
                        isVoicePackSwitching = false,
                        voicePackProgress = null,
                        voicePackStatusText = null,
                        selectedVoicePackKey = previousState.selectedVoicePackKey,
                    )
                }
        }
    }

    // Polls the cached device info until the voice pack switch completes, fails or times out.
    private fun startVoicePackStatusPolling(did: String, fallbackVoicePackKey: String?) {
        // Only one polling loop may write state, so a new switch replaces the old poll.
        voicePackPollingJob?.cancel()
        voicePackPollingJob = viewModelScope.launch {
            // 20 attempts with a 1.5 s delay gives roughly 30 s plus request time before the
            // switch is treated as timed out.
            repeat(20) { attempt ->
                val result = requestGetDeviceInfo(did, "cache")
                if (currentDeviceId != did) {
                    return@launch
                }
                result.onSuccess { payload ->
                    if (currentDeviceId != did) {
                        return@launch
                    }
                    val status = payload.toVoicePackSwitchStatus()
                    val updatedState = applyDeviceSettingsPayload(_uiState.value, payload).copy(
                        isVoicePackSwitching = !status.isCompleted,
                        voicePackProgress = status.progress,
                        voicePackStatusText = status.statusText,
                    )
                    _uiState.value = updatedState
                    confirmedSettingsState = updatedState
                    // Completion is checked before failure, so a payload that reports both counts
                    // as completed.
                    if (status.isCompleted) {
                        _uiState.value = _uiState.value.copy(
                            isVoicePackSwitching = false,
                            voicePackProgress = null,
                            voicePackStatusText = null,
                        )
                        return@launch
                    }
                    if (status.isFailed) {
                        _uiState.value = _uiState.value.copy(
                            errorMessage = "语音包更新失败",
                            isVoicePackSwitching = false,
                            voicePackProgress = null,
                            voicePackStatusText = null,
                            selectedVoicePackKey = fallbackVoicePackKey,
                        )
                        return@launch
                    }
                }.onFailure { error ->
                    if (currentDeviceId != did) {
                        return@launch
                    }
                    // Failed queries are retried silently, and only the last attempt reports an
                    // error. Clearing isVoicePackSwitching here also keeps the timeout check below
                    // from reporting twice.
                    if (attempt == 19) {
                        _uiState.value = _uiState.value.copy(
                            errorMessage = error.toastMessage("语音包状态查询超时"),
                            isVoicePackSwitching = false,
                            voicePackProgress = null,
                            voicePackStatusText = null,
                            selectedVoicePackKey = fallbackVoicePackKey,
                        )
                    }
                }
                delay(1_500)
            }
            // Reached only when every successful payload said the switch was still running.
            if (currentDeviceId == did && _uiState.value.isVoicePackSwitching) {
                _uiState.value = _uiState.value.copy(
                    errorMessage = "语音包切换超时",
                    isVoicePackSwitching = false,
                    voicePackProgress = null,
                    voicePackStatusText = null,
                    selectedVoicePackKey = fallbackVoicePackKey,
                )
            }
        }
    }

    fun showRenameDialog() {
        // Renaming is offered only to the owner of an online device. The prefilled text is capped
        // at 20 characters.
        if (!_uiState.value.isDeviceOnline || !_uiState.value.isOwner) {
            return
        }
        _uiState.value = _uiState.value.copy(
            renameDialogVisible = true,
            renameInputText = _uiState.value.deviceName.take(20),
        )
    }

    fun dismissRenameDialog() {
        _uiState.value = _uiState.value.copy(renameDialogVisible = false)
    }

    fun showBrushHeadResetDialog() {
        if (!_uiState.value.isDeviceOnline) {
            return
        }
        _uiState.value = _uiState.value.copy(brushHeadResetDialogVisible = true)
    }

    fun dismissBrushHeadResetDialog() {
        _uiState.value = _uiState.value.copy(brushHeadResetDialogVisible = false)
    }

}
