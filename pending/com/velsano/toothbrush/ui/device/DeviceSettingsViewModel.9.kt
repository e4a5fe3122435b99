package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.data.provisioning.ToothbrushReportItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.time.LocalDate

class DeviceSettingsViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(DeviceSettingsUiState())

    private var currentDeviceId: String = ""
    private var hasLoadedCurrentGoal: Boolean = false
    private var toothbrushReportRequestVersion: Long = 0
    private var weekToothbrushReportRecords: List<ToothbrushReportItem> = emptyList()
    private var monthToothbrushReportRecords: List<ToothbrushReportItem> = emptyList()
    private var weekSelectedReportDate: String? = null
    private var monthSelectedReportDate: String? = null
    private var weekToothbrushReportsLoaded: Boolean = false
    private var monthToothbrushReportsLoaded: Boolean = false

    fun loadToothbrushReports(force: Boolean) {
        val state = _uiState.value
        val deviceId = currentDeviceId
        val period = state.reportPeriod
        val selectedMonth = state.selectedMonthLabel
        if (deviceId.isBlank()) {
            // With no device, state is reset only when forced or when this period has nothing
            // cached, so records already shown are kept.
            if (force || !period.hasLoadedToothbrushReports()) {
                _uiState.value = _uiState.value.copy(
                    isToothbrushReportLoading = false,
                    reportRecords = emptyList(),
                    selectedReportDate = null,
                    errorMessage = "缺少设备信息"
                )
            }
            return
        }

        // A non-forced call does nothing while a load is running or after this period has loaded
        // once. Pass force to refetch.
        if (!force && (_uiState.value.isToothbrushReportLoading || period.hasLoadedToothbrushReports())) {
            return
        }

        val timeRange = toQueryTimeRange(period, selectedMonth, period.cachedSelectedReportDate())
        // Each request takes a new version. A response is applied only if its version is still the
        // latest and the device has not changed. clearToothbrushReportCache also bumps the
        // version, so responses still in flight are dropped.
        toothbrushReportRequestVersion += 1
        val requestVersion = toothbrushReportRequestVersion
        _uiState.value = _uiState.value.copy(
            isToothbrushReportLoading = true,
            errorMessage = null
        )

        viewModelScope.launch {
            val result = requestGetToothbrushReports(
                did = deviceId,
                startDate = timeRange.startDateText,
                endDate = timeRange.endDateText
            )
            result.onSuccess { reports ->
                // Ignore responses for another device or for a request that has been superseded.
                if (currentDeviceId != deviceId || requestVersion != toothbrushReportRequestVersion) {
                    return@onSuccess
                }
                val sortedRecords = normalizedWithTodayRecord(
                    records = reports.records,
                    todayRecord = reports.todayRecord,
                    queryTimeRange = timeRange
                )
                    .sortedByDescending { it.date }
                // A today record from the server wins. Otherwise today's entry is taken from the
                // records only if the queried range covers today. A range that does not cover
                // today keeps the previous today record.
                val todayRecord = reports.todayRecord ?: if (timeRange.includes(LocalDate.now().toString())) {
                    sortedRecords.firstOrNull { it.date == LocalDate.now().toString() }
                } else {
                    _uiState.value.todayToothbrushReportRecord
                }
                // For MONTH, the records are filtered only to pick the default selected date. The
                // cache and state still get the full sorted list.
                val visibleRecords = if (period == ReportPeriod.MONTH) {
                    sortedRecords.filterByMonthLabel(selectedMonth)
                } else {
                    sortedRecords
                }
                val selectedReportDate = selectDefaultReportDate(
                    records = visibleRecords,
                    preferredDate = period.cachedSelectedReportDate()
                )
                // Setting the loaded flag here, and only on success, makes later non-forced calls
                // for this period return early.
                period.updateToothbrushReportCache(sortedRecords, selectedReportDate)
                _uiState.value = _uiState.value.copy(
                    isToothbrushReportLoading = false,
                    reportRecords = sortedRecords,
                    todayToothbrushReportRecord = todayRecord,
                    selectedReportDate = selectedReportDate,
                    errorMessage = null
                )
            }.onFailure { error ->
                if (currentDeviceId != deviceId || requestVersion != toothbrushReportRequestVersion) {
                    return@onFailure
                }
                _uiState.value = _uiState.value.copy(
                    isToothbrushReportLoading = false,
                    errorMessage = error.message ?: "获取刷牙记录失败"
                )
            }
        }
    }

    fun refreshDeviceDetailOnEnter() {
        if (currentDeviceId.isBlank()) {
            return
        }
        refreshCurrentDeviceInfo(
            syncSettings = _uiState.value.isDeviceOnline,
            showDetailLoading = true
        )
        loadToothbrushReports(force = true)
    }

    /**
     * Resets both period caches and the goal-loaded flag.
     */
    private fun clearToothbrushReportCache() {
        toothbrushReportRequestVersion += 1
        weekToothbrushReportRecords = emptyList()
        monthToothbrushReportRecords = emptyList()
        weekSelectedReportDate = null
        monthSelectedReportDate = null
        weekToothbrushReportsLoaded = false
        monthToothbrushReportsLoaded = false
        hasLoadedCurrentGoal = false
    }

    private fun ReportPeriod.cachedToothbrushReportRecords(): List<ToothbrushReportItem> {
        return when (this) {
            ReportPeriod.WEEK -> weekToothbrushReportRecords
            ReportPeriod.MONTH -> monthToothbrushReportRecords
        }
    }

    private fun ReportPeriod.cachedSelectedReportDate(): String? {
        return when (this) {
            ReportPeriod.WEEK -> weekSelectedReportDate
            ReportPeriod.MONTH -> monthSelectedReportDate
        }
    }

    /**
     * WEEK and MONTH keep separate caches, selected dates and loaded flags.
     */
    private fun ReportPeriod.hasLoadedToothbrushReports(): Boolean {
        return when (this) {
            ReportPeriod.WEEK -> weekToothbrushReportsLoaded
            ReportPeriod.MONTH -> monthToothbrushReportsLoaded
        }
    }

    private fun ReportPeriod.updateToothbrushReportCache(
        records: List<ToothbrushReportItem>,
        selectedDate: String?
    ) {
        when (this) {
            ReportPeriod.WEEK -> {
                weekToothbrushReportRecords = records
                weekSelectedReportDate = selectedDate
                weekToothbrushReportsLoaded = true
            }
            ReportPeriod.MONTH -> {
                monthToothbrushReportRecords = records
                monthSelectedReportDate = selectedDate
                monthToothbrushReportsLoaded = true
            }
        }
    }

    fun createGoal(title: String, reward: String, totalDays: Int) {
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            _uiState.value = _uiState.value.copy(goalErrorMessage = "设备信息缺失")
            return
        }

        val normalizedTitle = title.trim().ifEmpty { "刷牙目标" }
        val normalizedReward = normalizeGoalReward(reward).trim().ifEmpty { "小奖励" }
        // Zero or negative days become 1. daysProgress has one false entry per day, so 7 days
        // gives seven entries.
        val normalizedDays = totalDays.coerceAtLeast(1)
        val previousState = _uiState.value
        // Show the new goal right away; the previous state is restored if creation fails.
        val optimisticGoal = previousState.copy(
            goalStatus = GoalStatus.ACTIVE,
            goalTitle = normalizedTitle,
            goalReward = normalizedReward,
            goalDisplayReward = normalizedReward,
            targetDays = normalizedDays,
            completedDays = 0,
            remainingDays = normalizedDays,
            daysProgress = List(normalizedDays) { false },
            selectedBadgeDay = null,
            goalBottomActionMode = GoalBottomActionMode.REWARD_PRIMARY,
            goalOverlay = GoalOverlayState.NONE
        )
        _uiState.value = optimisticGoal

        viewModelScope.launch {
            val result = requestCreateToothbrushTask(
                did = deviceId,
                days = normalizedDays,
                reward = normalizedReward
            )
            result.onSuccess {
                // On success the goal, history and rewards are reloaded from the server rather
                // than kept from the optimistic values, and only if the device is unchanged.
                if (currentDeviceId == deviceId) {
                    loadCurrentGoal(force = true)
                    loadGoalHistory(force = true)
                    loadRewardRecords(force = true)
                }
            }.onFailure {
                if (currentDeviceId != deviceId) {
                    return@onFailure
                }
                // This restores the whole snapshot taken before the optimistic update. Any other
                // state changes made while the request ran are replaced as well.
                _uiState.value = previousState.copy(
                    goalErrorMessage = "创建刷牙任务失败"
                )
            }
        }
    }

}
