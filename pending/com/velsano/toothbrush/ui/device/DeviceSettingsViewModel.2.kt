package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.data.provisioning.ToothbrushReportsData
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

@Suppress("LargeClass")
class DeviceSettingsViewModel(
        private val deviceRepository: DeviceRepository? = null,
        private val getDeviceInfoRequest: (suspend (String, String) -> Result<Map<String, Any>>)? = null,
        private val abortCurrentToothbrushTaskRequest: (suspend (String) -> Result<Unit>)? = null,
        private val getToothbrushReportsRequest: (suspend (String, String, String) -> Result<ToothbrushReportsData>)? = null
) : ViewModel() {
    private var countdownJob: Job? = null
    private var firmwareUpgradeJob: Job? = null
    private var voicePackPollingJob: Job? = null

    private val _uiState: MutableStateFlow<DeviceSettingsUiState> = MutableStateFlow(DeviceSettingsUiState())

    private var currentDeviceId: String = ""
    private var nextGoalHistoryPage: Int = 0
    private var nextRewardRecordsPage: Int = 0
    private var nextSharingFriendsPage: Int = 0
    private var confirmedSettingsState: DeviceSettingsUiState? = null
    /**
     * Cancel the previous device's countdown, firmware and voice pack jobs before switching, so
     * they cannot keep writing into the new device's state.
     */
    fun loadDevice(device: PairedDevice, subUserId: Int? = null, refreshOnLoad: Boolean = true) {
        countdownJob?.cancel()
        firmwareUpgradeJob?.cancel()
        voicePackPollingJob?.cancel()
        nextSettingsMutationVersion()
        nextPasteModeMutationVersion()
        clearToothbrushReportCache()
        resetPagedLists()
        currentDeviceId = device.id

        // Built from a default state, so nothing from the previous device carries over except what
        // PairedDevice supplies.
        val nextSettingsState = DeviceSettingsUiState().copy(
                deviceName = device.name,
                deviceType = device.type,
                isOwner = device.isOwner,
                isLoadingDevice = !device.id.isBlank() && refreshOnLoad,
                deviceStatusError = null,
                actionErrorMessage = null,
                isOnline = device.isOnline,
                remoteBattery = device.batteryPercent,
                brushHeadUsedDays = device.brushHeadUsedDays,
                brushHeadTotalDays = device.brushHeadTotalDays,
                aliasName = device.name
        )
        _uiState.value = nextSettingsState
        // The freshly loaded state becomes the confirmed settings baseline.
        confirmedSettingsState = _uiState.value

        // A blank id still resets the screen but makes no remote requests, including reports.
        if (device.id.isBlank()) {
            return
        }
        if (refreshOnLoad) {
            refreshCurrentDeviceInfo(
                syncSettings = device.isOnline,
                showDetailLoading = true
            )
        }
        // Reports load even when refreshOnLoad is false, and force = true follows the report cache
        // being cleared above.
        loadToothbrushReports(force = true)
    }
    /**
     * Pages restart at 1. The 0 in the field initialisers holds only until the first loadDevice.
     */
    private fun resetPagedLists() {
        nextGoalHistoryPage = 1
        nextRewardRecordsPage = 1
        nextSharingFriendsPage = 1
    }

    // 优先使用注入的请求函数，否则回退到设备仓库
    private suspend fun requestGetToothbrushReports(did: String, startDate: String, endDate: String): Result<ToothbrushReportsData> {
        // An injected request takes priority over deviceRepository. With neither, a failure Result
        // is returned instead of throwing.
        val getToothbrushReportsRequest = getToothbrushReportsRequest
        if (getToothbrushReportsRequest != null) {
            return getToothbrushReportsRequest(did, startDate, endDate)
        }
        val repository = deviceRepository ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.getToothbrushReports(did, startDate, endDate)
    }

    private suspend fun requestAbortCurrentToothbrushTask(did: String): Result<Unit> {
        val abortCurrentToothbrushTaskRequest = abortCurrentToothbrushTaskRequest
        if (abortCurrentToothbrushTaskRequest != null) {
            return abortCurrentToothbrushTaskRequest(did)
        }
        val repository = deviceRepository ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.abortCurrentToothbrushTask(did)
    }

    /**
     * 重新加载当前设备状态，设备 ID 为空时不处理。
     */
    fun retryLoadDeviceStatus() {
        // Retry shows the loading indicator but does not sync settings.
        if (currentDeviceId.isBlank()) return
        refreshCurrentDeviceInfo(
            syncSettings = false,
            showDetailLoading = true
        )
    }

    /**
     * 进入设备设置时回拉设备详情并同步设置，不显示详情加载态。
     */
    fun refreshDeviceSettingsOnEnter() {
        refreshCurrentDeviceInfo(
            syncSettings = true,
            showDetailLoading = false
        )
    }

    /**
     * 仅清除设备状态错误，不影响其他状态。
     */
    fun dismissDeviceStatusError() {
        _uiState.value = _uiState.value.copy(
                deviceStatusError = null
        )
    }

    /**
     * 动作错误消息被消费后将其清除，不影响其他字段。
     */
    fun consumeActionErrorMessage() {
        _uiState.value = _uiState.value.copy(
                actionErrorMessage = null
        )
    }

    private suspend fun requestGetDeviceInfo(did: String, source: String = "device"): Result<Map<String, Any>> {
        val getDeviceInfoRequest = getDeviceInfoRequest
        if (getDeviceInfoRequest != null) return getDeviceInfoRequest(did, source)
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.getDeviceInfo(did, source)
    }

    suspend fun deleteCurrentDevice(): Result<String> {
        // Shared devices fail before the id check. On success the result carries the deleted
        // device id.
        if (!_uiState.value.isOwner) {
            return Result.failure(IllegalStateException("共享设备不支持删除"))
        }
        val did = currentDeviceId
        if (did.isBlank()) {
            return Result.failure(IllegalStateException("Current device id is blank"))
        }
        val result = requestDeleteDevice(did)
        return result.fold(
            onSuccess = { Result.success(did) },
            onFailure = { Result.failure(it) }
        )
    }

}
