package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DeviceSettingsViewModel : ViewModel() {
    private var hasLoadedCurrentGoal = false
    private val _uiState = MutableStateFlow(DeviceSettingsUiState())
    private var currentDeviceId: String = ""
    private var nextGoalHistoryPage = 1

    fun loadCurrentGoal(force: Boolean) {
        // Captured once so each async callback can compare it with currentDeviceId and drop
        // results from a device that has since changed.
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            // A blank device only rewrites the state when forced or when it is not already EMPTY,
            // so repeated calls emit nothing new.
            if (force || _uiState.value.goalStatus != GoalStatus.EMPTY) {
                _uiState.value = _uiState.value.copy(
                    isGoalLoading = false,
                    goalErrorMessage = "缺少设备信息",
                    goalStatus = GoalStatus.EMPTY,
                    goalStatusMessage = "",
                    goalStatusDetail = "",
                    goalCompletedDays = 0,
                    goalTotalDays = 7,
                    goalDayMarks = emptyList(),
                    currentGoalSnapshot = null
                )
            }
            return
        }
        // Non-forced calls are skipped while a load runs or after one has succeeded.
        if (!force && (_uiState.value.isGoalLoading || hasLoadedCurrentGoal)) {
            return
        }
        _uiState.value = _uiState.value.copy(isGoalLoading = true, goalErrorMessage = null)
        viewModelScope.launch {
            requestGetCurrentToothbrushTask(deviceId)
                .onSuccess { data ->
                    // Drop results that arrive after the device has changed.
                    if (currentDeviceId == deviceId) {
                        val snapshot = data.toGoalTaskSnapshotOrNull()
                        // Set only on success, so after a failure the next non-forced call tries
                        // again.
                        hasLoadedCurrentGoal = true
                        // A null snapshot resets the goal to an empty 7-day layout with the reward
                        // action as the primary bottom action.
                        _uiState.value = if (snapshot == null) {
                            _uiState.value.copy(
                                isGoalLoading = false,
                                goalErrorMessage = null,
                                goalStatus = GoalStatus.EMPTY,
                                goalStatusMessage = "",
                                goalStatusDetail = "",
                                goalCompletedDays = 0,
                                goalTotalDays = 7,
                                goalDayMarks = emptyList(),
                                currentGoalSnapshot = null,
                                goalBottomActionMode = GoalBottomActionMode.REWARD_PRIMARY
                            )
                        } else {
                            _uiState.value.applyGoalTaskSnapshot(snapshot).copy(
                                isGoalLoading = false,
                                goalErrorMessage = null
                            )
                        }
                    }
                }
                .onFailure { error ->
                    if (currentDeviceId == deviceId) {
                        _uiState.value = _uiState.value.copy(
                            isGoalLoading = false,
                            goalErrorMessage = error.message ?: "获取当前刷牙任务失败"
                        )
                    }
                }
        }
    }

    fun abortCurrentGoal() {
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            _uiState.value = _uiState.value.copy(toastMessage = "设备信息缺失")
            return
        }
        viewModelScope.launch {
            requestAbortCurrentToothbrushTask(deviceId)
                .onSuccess {
                    if (currentDeviceId == deviceId) {
                        // Aborting changes the goal, its history and the rewards, so all three are
                        // reloaded with force to bypass their cached checks.
                        loadCurrentGoal(true)
                        loadGoalHistory(true)
                        loadRewardRecords(true)
                    }
                }
                .onFailure { error ->
                    if (currentDeviceId == deviceId) {
                        _uiState.value = _uiState.value.copy(
                            toastMessage = error.toastMessage("终止当前刷牙任务失败")
                        )
                    }
                }
        }
    }

    /**
     * Only opens the confirmation overlay; the abort itself runs through abortCurrentGoal.
     */
    fun showAbortGoalConfirmation() {
        _uiState.value = _uiState.value.copy(goalOverlayState = GoalOverlayState.ABORT_CONFIRM)
    }

    fun loadGoalHistory(force: Boolean = false) {
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            if (force || _uiState.value.historyGoals.isNotEmpty()) {
                _uiState.value = _uiState.value.copy(
                    isGoalHistoryLoading = false,
                    isGoalHistoryLoadingMore = false,
                    hasMoreGoalHistory = false,
                    goalHistoryErrorMessage = "缺少设备信息",
                    historyGoals = emptyList()
                )
            }
            return
        }
        // A non-empty list counts as loaded, so an empty result is fetched again on the next
        // non-forced call.
        if (!force && (_uiState.value.isGoalHistoryLoading || _uiState.value.isGoalHistoryLoadingMore ||
                _uiState.value.historyGoals.isNotEmpty())
        ) {
            return
        }
        // A full reload always restarts paging from the first page of 50.
        nextGoalHistoryPage = 1
        _uiState.value = _uiState.value.copy(
            isGoalHistoryLoading = true,
            isGoalHistoryLoadingMore = false,
            goalHistoryErrorMessage = null
        )
        viewModelScope.launch {
            requestGetToothbrushTaskHistory(deviceId, 1, 50)
                .onSuccess { data ->
                    if (currentDeviceId == deviceId) {
                        val items = data.toGoalTaskSnapshotList().map { it.toHistoryGoalItem() }
                        val hasMore = hasMorePage(data, 1, 50, items.size)
                        // Page 2 is requested next only when more pages exist; otherwise paging
                        // stays at 1.
                        nextGoalHistoryPage = if (hasMore) 2 else 1
                        _uiState.value = _uiState.value.copy(
                            isGoalHistoryLoading = false,
                            isGoalHistoryLoadingMore = false,
                            hasMoreGoalHistory = hasMore,
                            goalHistoryErrorMessage = null,
                            historyGoals = items
                        )
                    }
                }
                .onFailure { error ->
                    if (currentDeviceId == deviceId) {
                        _uiState.value = _uiState.value.copy(
                            isGoalHistoryLoading = false,
                            isGoalHistoryLoadingMore = false,
                            hasMoreGoalHistory = false,
                            goalHistoryErrorMessage = error.message ?: "获取历史刷牙任务失败"
                        )
                    }
                }
        }
    }
}
