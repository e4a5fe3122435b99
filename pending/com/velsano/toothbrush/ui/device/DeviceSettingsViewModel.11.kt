package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class DeviceSettingsViewModel : ViewModel() {
    companion object {
        private const val HISTORY_PAGE_SIZE = 50
    }

    private var currentDeviceId: String = ""
    private var nextGoalHistoryPage: Int = 1
    private var nextRewardRecordsPage: Int = 1

    private val _uiState = MutableStateFlow(DeviceSettingsUiState())

    fun loadMoreGoalHistory() {
        val deviceId = currentDeviceId
        val stateSnapshot = _uiState.value
        if (deviceId.isBlank()) return
        if (!stateSnapshot.goalHistoryHasMore) return
        if (stateSnapshot.isGoalHistoryLoading || stateSnapshot.isGoalHistoryLoadingMore) return

        // The page is captured so the request and the page advance both use the page this call
        // started with.
        val page = nextGoalHistoryPage
        // Setting the loading-more flag before launching makes the guard above reject repeat calls
        // until this request finishes.
        _uiState.value = stateSnapshot.copy(
            isGoalHistoryLoadingMore = true,
            goalHistoryError = null
        )

        viewModelScope.launch {
            val result = requestGetToothbrushTaskHistory(did = deviceId, page = page, pageSize = HISTORY_PAGE_SIZE)
            result.onSuccess { data ->
                // Results for a device that is no longer selected are dropped.
                if (currentDeviceId != deviceId) return@launch
                val newItems = data.toGoalTaskSnapshotList().map { it.toHistoryGoalItem() }
                val hasMore = hasMorePage(data, page = page, pageSize = HISTORY_PAGE_SIZE, loadedCount = newItems.size)
                // When nothing is left the page stays put; goalHistoryHasMore = false already
                // blocks further loads.
                nextGoalHistoryPage = if (hasMore) page + 1 else page
                // Re-reads the current state rather than the snapshot, because the state may have
                // changed while the request was suspended.
                _uiState.value = _uiState.value.copy(
                    isGoalHistoryLoadingMore = false,
                    goalHistoryHasMore = hasMore,
                    historyGoals = _uiState.value.historyGoals + newItems,
                    goalHistoryError = null
                )
            }.onFailure { e ->
                if (currentDeviceId != deviceId) return@launch
                _uiState.value = _uiState.value.copy(
                    isGoalHistoryLoadingMore = false,
                    goalHistoryError = e.message ?: "获取历史刷牙任务失败"
                )
            }
        }
    }

    fun loadRewardRecords(force: Boolean = false) {
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            // Clears and reports the error only when forced or when stale records exist; otherwise
            // the state is left untouched.
            if (force || _uiState.value.rewardRecords.isNotEmpty()) {
                _uiState.value = _uiState.value.copy(
                    isRewardRecordsLoading = false,
                    isRewardRecordsLoadingMore = false,
                    rewardRecordsHasMore = false,
                    rewardRecordsError = "缺少设备信息",
                    rewardRecords = emptyList()
                )
            }
            return
        }
        if (!force) {
            val s = _uiState.value
            if (s.isRewardRecordsLoading || s.isRewardRecordsLoadingMore) return
            // A non-forced call does nothing once records are loaded; force restarts from page 1
            // and replaces the list.
            if (s.rewardRecords.isNotEmpty()) return
        }
        nextRewardRecordsPage = 1
        _uiState.value = _uiState.value.copy(
            isRewardRecordsLoading = true,
            isRewardRecordsLoadingMore = false,
            rewardRecordsError = null
        )
        viewModelScope.launch {
            val result = requestGetToothbrushRewardRecords(
                did = deviceId,
                page = 1,
                pageSize = HISTORY_PAGE_SIZE
            )
            result.onSuccess { data ->
                if (currentDeviceId != deviceId) return@launch
                val records = data.toRewardRecordList()
                val hasMore = hasMorePage(data, page = 1, pageSize = HISTORY_PAGE_SIZE, loadedCount = records.size)
                // A full first page of 50 means the next load requests page 2.
                nextRewardRecordsPage = if (hasMore) 2 else 1
                _uiState.value = _uiState.value.copy(
                    isRewardRecordsLoading = false,
                    isRewardRecordsLoadingMore = false,
                    rewardRecordsError = null,
                    rewardRecordsHasMore = hasMore,
                    rewardRecords = records
                )
            }.onFailure { e ->
                if (currentDeviceId != deviceId) return@launch
                // A failed first page turns off load-more, so only a fresh loadRewardRecords call
                // can retry.
                _uiState.value = _uiState.value.copy(
                    isRewardRecordsLoading = false,
                    isRewardRecordsLoadingMore = false,
                    rewardRecordsHasMore = false,
                    rewardRecordsError = e.message ?: "获取奖励记录失败"
                )
            }
        }
    }

    fun loadMoreRewardRecords() {
        val deviceId = currentDeviceId
        val stateSnapshot = _uiState.value
        if (deviceId.isBlank()) return
        if (!stateSnapshot.rewardRecordsHasMore) return
        if (stateSnapshot.isRewardRecordsLoading || stateSnapshot.isRewardRecordsLoadingMore) return

        val page = nextRewardRecordsPage
        _uiState.value = stateSnapshot.copy(
            isRewardRecordsLoadingMore = true,
            rewardRecordsError = null
        )

        viewModelScope.launch {
            val result = requestGetToothbrushRewardRecords(
                did = deviceId,
                page = page,
                pageSize = HISTORY_PAGE_SIZE
            )
            result.onSuccess { data ->
                if (currentDeviceId != deviceId) return@launch
                val records = data.toRewardRecordList()
                val hasMore = hasMorePage(data, page = page, pageSize = HISTORY_PAGE_SIZE, loadedCount = records.size)
                nextRewardRecordsPage = if (hasMore) page + 1 else page
                _uiState.value = _uiState.value.copy(
                    isRewardRecordsLoadingMore = false,
                    rewardRecordsHasMore = hasMore,
                    rewardRecords = _uiState.value.rewardRecords + records,
                    rewardRecordsError = null
                )
            }.onFailure { e ->
                if (currentDeviceId != deviceId) return@launch
                // hasMore and the page counter are kept, so the next load-more retries the same
                // page.
                _uiState.value = _uiState.value.copy(
                    isRewardRecordsLoadingMore = false,
                    rewardRecordsError = e.message ?: "获取奖励记录失败"
                )
            }
        }
    }

    fun redeemReward(index: Int) {
        val list = _uiState.value.rewardRecords.toMutableList()
        // Out-of-range indexes and already redeemed records are ignored; only the local list
        // changes.
        if (index !in list.indices) return
        if (list[index].redeemed) return
        list[index] = list[index].copy(redeemed = true)
        _uiState.value = _uiState.value.copy(rewardRecords = list)
    }

    fun failCurrentGoal() {
        // Marks the cell after the last completed day, capped to the last cell. With 3 of 7 days
        // done the index is 3; with 7 of 7 it is 6. coerceAtLeast(0) keeps the upper bound at 0
        // when goalTotalDays is 0, since coerceIn throws if the maximum is below the minimum.
        val failIdx = _uiState.value.goalCompletedDays.coerceIn(0, (_uiState.value.goalTotalDays - 1).coerceAtLeast(0))
        _uiState.value = _uiState.value.copy(
            goalStatus = GoalStatus.FAILED,
            failCellIndex = failIdx,
            bottomActionMode = GoalBottomActionMode.HISTORY_PRIMARY,
            overlayState = GoalOverlayState.FAIL
        )
    }
}
