package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DeviceSettingsViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(DeviceSettingsUiState(isLoading = true))

    private var currentDeviceId: String = ""

    fun resetGoalToEmpty() {
        // goalTotalDays and the check-in list size both stay at 7, so they match.
        _uiState.value = _uiState.value.copy(
            goalStatus = GoalStatus.EMPTY,
            goalName = "睡前刷牙",
            goalReward = "吃份小蛋糕",
            goalDraftDays = 7,
            goalDraftReward = "",
            goalCurrentDayIndex = 0,
            goalTotalDays = 7,
            goalCheckInStates = List(7) { false },
            currentGoal = null,
            goalBottomActionMode = GoalBottomActionMode.REWARD_PRIMARY,
            goalOverlayState = GoalOverlayState.NONE
        )
    }

    fun restartGoal() {
        val current = _uiState.value
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            _uiState.value = current.copy(errorMessage = "设备信息缺失")
            return
        }
        // A stored total of zero or less becomes 1, so the check-in list always has at least one
        // entry.
        val days = current.goalTotalDays.coerceAtLeast(1)
        // Falls back to the draft reward, then to a default reward.
        val rewardText = normalizeGoalReward(current.goalReward).trim().ifEmpty {
            normalizeGoalReward(current.goalDraftReward).trim()
        }.ifEmpty { "小奖励" }
        _uiState.value = current.copy(
            goalStatus = GoalStatus.ACTIVE,
            goalReward = rewardText,
            goalDraftDays = days,
            goalDraftReward = rewardText,
            goalCurrentDayIndex = 0,
            goalTotalDays = days,
            goalCheckInStates = List(days) { false },
            currentGoal = null,
            goalBottomActionMode = GoalBottomActionMode.REWARD_PRIMARY,
            goalOverlayState = GoalOverlayState.NONE
        )
        // The goal state is switched to ACTIVE before the server call, so the screen updates
        // without waiting for the request.
        viewModelScope.launch {
            requestCreateToothbrushTask(deviceId, days, rewardText)
                .onSuccess {
                    // Skips the result if the user moved to another device while the request ran,
                    // so one device's goal data never lands on another.
                    if (currentDeviceId == deviceId) {
                        loadCurrentGoal(force = true)
                        loadGoalHistory(force = true)
                        loadRewardRecords(force = true)
                    }
                }
                .onFailure { error ->
                    if (currentDeviceId == deviceId) {
                        // Rolls back to the snapshot taken before the restart, undoing the
                        // optimistic ACTIVE state and adding the error.
                        _uiState.value = current.copy(
                            errorMessage = error.toastMessage("重启刷牙任务失败")
                        )
                    }
                }
        }
    }

    fun resetGoalDraft() {
        _uiState.value = _uiState.value.copy(
            goalDraftDays = 7,
            goalDraftReward = ""
        )
    }

    fun setGoalDraftDays(days: Int) {
        _uiState.value = _uiState.value.copy(goalDraftDays = days)
    }

    fun updateGoalDraftReward(reward: String) {
        _uiState.value = _uiState.value.copy(goalDraftReward = normalizeGoalReward(reward))
    }

    fun setGoalBottomActionMode(mode: GoalBottomActionMode) {
        _uiState.value = _uiState.value.copy(goalBottomActionMode = mode)
    }

    fun showGoalRewardInfo() {
        _uiState.value = _uiState.value.copy(
            goalBottomActionMode = GoalBottomActionMode.HISTORY_PRIMARY,
            goalOverlayState = GoalOverlayState.REWARD_INFO
        )
    }

    fun showGoalRulesOverlay() {
        _uiState.value = _uiState.value.copy(goalOverlayState = GoalOverlayState.RULES)
    }

    fun showGoalSuccessOverlay() {
        _uiState.value = _uiState.value.copy(
            goalBottomActionMode = GoalBottomActionMode.HISTORY_PRIMARY,
            goalOverlayState = GoalOverlayState.SUCCESS
        )
    }

    fun showGoalFailOverlay() {
        _uiState.value = _uiState.value.copy(
            goalBottomActionMode = GoalBottomActionMode.HISTORY_PRIMARY,
            goalOverlayState = GoalOverlayState.FAIL
        )
    }

    fun dismissGoalOverlay() {
        val current = _uiState.value
        // After reward info the history action leads; after success or fail the reward action
        // leads; other overlays keep the current mode.
        val nextMode = when (current.goalOverlayState) {
            GoalOverlayState.REWARD_INFO -> GoalBottomActionMode.HISTORY_PRIMARY
            GoalOverlayState.SUCCESS, GoalOverlayState.FAIL -> GoalBottomActionMode.REWARD_PRIMARY
            GoalOverlayState.ABORT_CONFIRM,
            GoalOverlayState.RULES,
            GoalOverlayState.NONE -> current.goalBottomActionMode
        }
        _uiState.value = current.copy(
            goalBottomActionMode = nextMode,
            goalOverlayState = GoalOverlayState.NONE
        )
    }

    fun setPasteMode(mode: PasteMode) {
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "设备信息缺失")
            return
        }
        val current = _uiState.value
        val nextState = current.copy(pasteMode = mode)
        // Each call takes a new version, so only the most recent paste-mode request may revert the
        // UI.
        val mutationVersion = nextPasteModeMutationVersion()
        _uiState.value = nextState
        viewModelScope.launch {
            // Only CONTINUOUS sends true; every other mode sends false.
            val result = requestUpdateToothbrushExtrudePaste(deviceId, mode == PasteMode.CONTINUOUS)
            val error = result.exceptionOrNull()
            // A failure from an older request is ignored, so it cannot overwrite a mode the user
            // picked later.
            if (error != null &&
                currentDeviceId == deviceId &&
                isLatestPasteModeMutation(mutationVersion)
            ) {
                // Restores the mode from before this call and leaves every other field as it is
                // now.
                _uiState.value = _uiState.value.copy(
                    errorMessage = "出膏控制失败",
                    pasteMode = current.pasteMode
                )
            }
        }
    }

    fun setTimerEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(timerEnabled = enabled)
    }

}
