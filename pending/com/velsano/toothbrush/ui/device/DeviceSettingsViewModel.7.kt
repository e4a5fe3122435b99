package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceSettingsViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(DeviceSettingsUiState())
    private var currentDeviceId: String = ""
    private val settingsMutationMutex = Mutex()
    private var confirmedSettingsState: DeviceSettingsUiState = DeviceSettingsUiState()
    /**
     * This changes UI state only. No request is sent to the device.
     */
    fun setBrushCalendarMode(mode: BrushCalendarMode) {
        _uiState.value = _uiState.value.copy(brushCalendarMode = mode)
    }

    fun setPasteAmountAgeGroup(group: PasteAmountAgeGroup) {
        updateDeviceSettingsState { it.copy(pasteAmountAgeGroup = group) }
    }

    fun setVolumeLevel(level: VolumeLevel) {
        updateDeviceSettingsState { it.copy(volumeLevel = level) }
    }

    fun setCleanMode(mode: CleanMode) {
        updateDeviceSettingsState { it.copy(cleanMode = mode) }
    }

    fun setBrushingDuration(option: BrushingDurationOption) {
        updateDeviceSettingsState { it.copy(brushingDurationSeconds = option) }
    }

    fun setBrushingFrequency(option: BrushingFrequencyOption) {
        val currentState = _uiState.value
        // TWICE moves a MIDDAY period to DAY, and THREE_TIMES moves DAY to MIDDAY. Any other
        // option or period keeps the current period.
        val nextTimePeriod = when (option) {
            BrushingFrequencyOption.TWICE -> {
                if (currentState.brushingTimePeriod == BrushingTimePeriod.MIDDAY) BrushingTimePeriod.DAY else currentState.brushingTimePeriod
            }

            BrushingFrequencyOption.THREE_TIMES -> {
                if (currentState.brushingTimePeriod == BrushingTimePeriod.DAY) BrushingTimePeriod.MIDDAY else currentState.brushingTimePeriod
            }

            else -> currentState.brushingTimePeriod
        }
        _uiState.value = currentState.copy(
            brushingFrequency = option,
            brushingTimePeriod = nextTimePeriod
        )
    }

    /**
     * This changes UI state only. No request is sent to the device.
     */
    fun saveBrushingTimeSlots(
        period: BrushingTimePeriod,
        daySlot: DayBrushingTimeSlot,
        middaySlot: MiddayBrushingTimeSlot,
        nightSlot: NightBrushingTimeSlot
    ) {
        _uiState.value = _uiState.value.copy(
            brushingTimePeriod = period,
            morningTime = daySlot,
            middayTime = middaySlot,
            eveningTime = nightSlot
        )
    }

    private fun updateDeviceSettingsState(
        transform: (DeviceSettingsUiState) -> DeviceSettingsUiState
    ) {
        // Captured before launching so a reply for a device the user has since left is not applied
        // to the new one.
        val targetDeviceId = currentDeviceId
        if (targetDeviceId.isBlank()) {
            _uiState.value = _uiState.value.copy(
                saveErrorMessage = "设备信息缺失"
            )
            return
        }
        val nextState = transform(_uiState.value)
        // Tagged before the UI changes so the rollback check below can tell whether a newer change
        // has been made since.
        val mutationVersion = nextSettingsMutationVersion()
        // The UI shows the change before the device confirms it.
        _uiState.value = nextState
        viewModelScope.launch {
            // The mutex sends one settings request at a time, so an earlier request cannot
            // overtake a later one.
            settingsMutationMutex.withLock {
                // The payload is built from the full state captured at call time, not only from
                // the changed field.
                val payload = nextState.toDeviceSettingsPayload()
                val result = requestUpdateDeviceSettings(
                    did = targetDeviceId,
                    settings = payload
                )
                if (result.isSuccess) {
                    // confirmedSettingsState holds what the device accepted. It only advances for
                    // the device still shown.
                    if (currentDeviceId == targetDeviceId) {
                        confirmedSettingsState = restoreSettingsFieldsFrom(
                            target = confirmedSettingsState,
                            source = nextState
                        )
                    }
                }
                // Only the newest mutation for the same device rolls the UI back to the confirmed settings.
                if (result.isFailure && isLatestSettingsMutation(mutationVersion) && currentDeviceId == targetDeviceId) {
                    // Only the settings fields are restored; status fields such as battery keep
                    // their current values.
                    _uiState.value = restoreSettingsFieldsFrom(
                        target = _uiState.value,
                        source = confirmedSettingsState
                    ).copy(
                        saveErrorMessage = "保存设备设置失败"
                    )
                }
            }
        }
    }

    private fun refreshCurrentDeviceInfo(
        applyConfigToUi: Boolean,
        showFullScreenLoading: Boolean
    ) {
        val targetDeviceId = currentDeviceId
        if (targetDeviceId.isBlank()) return

        if (showFullScreenLoading) {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null
            )
        }

        viewModelScope.launch {
            val deviceInfoResult = requestGetDeviceInfo(
                did = targetDeviceId,
                source = "device"
            )
            if (deviceInfoResult.isSuccess) {
                val info = deviceInfoResult.getOrThrow()
                // A reply that arrives after the user switched devices is dropped.
                if (currentDeviceId == targetDeviceId) {
                    val detailSnapshot = info.toDeviceDetailStatusSnapshot()
                    // Null fields in the snapshot keep the previous values instead of clearing
                    // them.
                    val baseState = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = null,
                        isDeviceOnline = detailSnapshot.isOnline ?: _uiState.value.isDeviceOnline,
                        batteryPercent = detailSnapshot.batteryPercent ?: _uiState.value.batteryPercent,
                        brushHeadUsedDays = detailSnapshot.brushHeadUsedDays
                            ?: _uiState.value.brushHeadUsedDays,
                        brushHeadTotalDays = detailSnapshot.brushHeadTotalDays
                            ?: _uiState.value.brushHeadTotalDays
                    )
                    _uiState.value = if (applyConfigToUi) {
                        applyDeviceSettingsPayload(baseState, info)
                    } else {
                        baseState
                    }
                    // Device config becomes the rollback baseline only when it was applied to the
                    // UI.
                    if (applyConfigToUi) {
                        confirmedSettingsState = _uiState.value
                    }
                }
            }
            // On failure the device is shown offline, whether or not full-screen loading was on.
            if (deviceInfoResult.isFailure && currentDeviceId == targetDeviceId) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "设备状态加载失败",
                    isDeviceOnline = false
                )
            }
        }
    }

}
