package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DeviceSettingsViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(DeviceSettingsUiState())
    private var weekSelectedReportDate: String? = null
    private var monthSelectedReportDate: String? = null
    private var currentDeviceId: String = ""
    private var toothbrushReportRequestVersion: Long = 0L
    private var monthToothbrushReportsLoaded: Boolean = false
    private var hasUserSelectedReportMonth: Boolean = false

    fun setVolumeLevel(level: VolumeLevel) {
        updateDeviceSettingsState { current ->
            current.copy(volumeLevel = level)
        }
    }

    fun setReportPeriod(period: ReportPeriod) {
        // Returning early on the same period leaves the request version and the shown records
        // untouched.
        if (_uiState.value.reportPeriod == period) return
        // Each period change gets a new request version.
        toothbrushReportRequestVersion += 1
        _uiState.value = _uiState.value.copy(
            reportPeriod = period,
            isToothbrushReportsLoading = false,
            toothbrushReportRecords = cachedToothbrushReportRecords(period),
            selectedReportDate = cachedSelectedReportDate(period),
            showMonthOverview = if (period == ReportPeriod.MONTH) _uiState.value.showMonthOverview else false,
        )
    }

    fun setMonthOverviewVisible(visible: Boolean) {
        _uiState.value = _uiState.value.copy(showMonthOverview = visible)
    }

    fun setSelectedMonthLabel(monthLabel: String) {
        // The flag is set before the equality check, so choosing the already selected month still
        // counts as a user selection.
        hasUserSelectedReportMonth = true
        if (_uiState.value.selectedMonthLabel == monthLabel) {
            return
        }
        // In month view, the records and selected date belong to the previous month, so they are
        // cleared. Week view keeps its own state.
        _uiState.value = _uiState.value.copy(
            toothbrushReportRecords = if (_uiState.value.reportPeriod == ReportPeriod.MONTH) {
                emptyList()
            } else {
                _uiState.value.toothbrushReportRecords
            },
            selectedReportDate = if (_uiState.value.reportPeriod == ReportPeriod.MONTH) {
                null
            } else {
                _uiState.value.selectedReportDate
            },
            selectedMonthLabel = monthLabel,
        )
        if (_uiState.value.reportPeriod == ReportPeriod.MONTH) {
            // The loaded flag is reset before the forced reload so month reports are treated as
            // not yet loaded.
            monthToothbrushReportsLoaded = false
            loadToothbrushReports(force = true)
        }
    }

    fun toggleMonthOverview() {
        setMonthOverviewVisible(!_uiState.value.showMonthOverview)
    }

    /**
     * The chosen date is stored separately for week and month.
     */
    fun selectReportDate(date: String) {
        when (_uiState.value.reportPeriod) {
            ReportPeriod.WEEK -> weekSelectedReportDate = date
            ReportPeriod.MONTH -> monthSelectedReportDate = date
        }
        _uiState.value = _uiState.value.copy(selectedReportDate = date)
    }

    fun dismissToothbrushReportError() {
        _uiState.value = _uiState.value.copy(toothbrushReportError = null)
    }

    fun dismissVoicePacksError() {
        _uiState.value = _uiState.value.copy(voicePacksError = null)
    }

    fun dismissGoalError() {
        _uiState.value = _uiState.value.copy(goalError = null)
    }

    fun dismissGoalHistoryError() {
        _uiState.value = _uiState.value.copy(goalHistoryError = null)
    }

    fun dismissRewardRecordsError() {
        _uiState.value = _uiState.value.copy(rewardRecordsError = null)
    }

    fun loadVoicePacks(force: Boolean = false) {
        // The device id is captured so the coroutine can check it is still current when the result
        // arrives.
        val did = currentDeviceId
        if (did.isBlank()) {
            // With no device, only a forced load reports an error. Other calls return silently.
            if (force) {
                _uiState.value = _uiState.value.copy(
                    availableVoicePacks = emptyList(),
                    isVoicePacksLoading = false,
                    voicePacksError = "缺少设备信息",
                )
            }
            return
        }
        // Unforced calls skip while a load is running or packs are already present.
        if (!force && (_uiState.value.isVoicePacksLoading || _uiState.value.availableVoicePacks.isNotEmpty())) {
            return
        }
        // Old packs are cleared so they are not shown while the new request runs.
        _uiState.value = _uiState.value.copy(
            availableVoicePacks = emptyList(),
            isVoicePacksLoading = true,
            voicePacksError = null,
        )
        viewModelScope.launch {
            val result = requestGetToothbrushVoicePacks(did)
            // Results for a device that is no longer current are dropped.
            result.onSuccess { packs ->
                if (currentDeviceId == did) {
                    _uiState.value = _uiState.value.copy(
                        availableVoicePacks = packs.toVoicePackOptionList(),
                        isVoicePacksLoading = false,
                        voicePacksError = null,
                    )
                }
            }
            result.exceptionOrNull()?.let { error ->
                if (currentDeviceId == did) {
                    _uiState.value = _uiState.value.copy(
                        availableVoicePacks = emptyList(),
                        isVoicePacksLoading = false,
                        voicePacksError = error.message ?: "获取设备语音包失败",
                    )
                }
            }
        }
    }

}
