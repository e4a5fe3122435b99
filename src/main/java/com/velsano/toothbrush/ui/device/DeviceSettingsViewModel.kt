/*
 * Drives the device settings screen for one paired toothbrush at a time. All screen data lives in
 * a single DeviceSettingsUiState inside a StateFlow, and every method swaps it for an updated
 * copy. Network calls run in viewModelScope and go through private request helpers, which use an
 * injected lambda when one is set and DeviceRepository otherwise. loadDevice sets currentDeviceId;
 * most coroutines capture that id at launch and drop their result if it has changed by the time
 * they finish. Settings, rename and paste-mode edits show in the UI at once and are rolled back
 * only when the newest edit of that kind fails. The top-level helpers turn loosely shaped response
 * maps into reports, goals, rewards, sharing friends, voice packs and firmware status, matching
 * keys by their letters and digits only.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.data.provisioning.FirmwareCheckResponse
import com.velsano.toothbrush.data.provisioning.FirmwareUpgradeResponse
import com.velsano.toothbrush.data.provisioning.ToothbrushReportItem
import com.velsano.toothbrush.data.provisioning.ToothbrushReportsData
import com.velsano.toothbrush.ui.common.toastMessage
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Page size for invitation requests. It is also handed to hasMorePage, so when the server reports
 * no totals, a page holding 50 or more friends is taken to mean another page may follow.
 */
private const val DEFAULT_DEVICE_SHARING_PAGE_SIZE = 50

/**
 * 设备设置 ViewModel
 *
 * 负责管理设备设置页的状态和操作，包括：
 * - 固件升级
 * - 恢复出厂设置
 * - 成员共享管理
 *
 * Every dependency defaults to null, so the class can be built with no arguments and any request a
 * caller does not pass stays null. Every request function defaults to null, so a view model built
 * only with the repository sends all task, reward and firmware calls there.
 */
@Suppress("LargeClass")
class DeviceSettingsViewModel(
    private val deviceRepository: DeviceRepository? = null,
    private val getDeviceInfoRequest: (suspend (String, String?) -> Result<Map<String, Any?>>)? = null,
    private val deleteDeviceRequest: (suspend (String) -> Result<Unit>)? = null,
    private val updateDeviceDisplayNameRequest: (suspend (String, String) -> Result<Unit>)? = null,
    private val updateDeviceSettingsRequest: (suspend (String, Map<String, Any>) -> Result<Unit>)? = null,
    private val factoryResetToothbrushRequest: (suspend (String) -> Result<Unit>)? = null,
    private val updateToothbrushExtrudePasteRequest: (suspend (String, Boolean) -> Result<Unit>)? = null,
    private val updateToothbrushBrushHeadUsageRequest: (suspend (String, Int) -> Result<Unit>)? = null,
    private val createToothbrushTaskRequest: (suspend (String, Int, String?) -> Result<Unit>)? = null,
    private val abortCurrentToothbrushTaskRequest: (suspend (String) -> Result<Unit>)? = null,
    // The voice pack values are typed as Any?, so readers must check each entry's type themselves.
    private val getToothbrushVoicePacksRequest: (suspend (String) -> Result<Map<String, Any?>>)? = null,
    private val updateToothbrushVoicePackRequest: (suspend (String, String) -> Result<Unit>)? = null,
    private val getCurrentToothbrushTaskRequest: (suspend (String) -> Result<Map<String, Any?>>)? = null,
    private val getToothbrushTaskHistoryRequest: (suspend (String, Int, Int) -> Result<Map<String, Any?>>)? = null,
    private val getToothbrushRewardRecordsRequest: (suspend (String, Int, Int) -> Result<Map<String, Any?>>)? = null,
    private val createDeviceShareRequest: (suspend (String, String, String) -> Result<Unit>)? = null,
    private val getDeviceShareInvitationsRequest: (suspend (String, Int, Int) -> Result<Map<String, Any?>>)? = null,
    private val rejectDeviceShareInvitationRequest: (suspend (String) -> Result<Map<String, Any?>>)? = null,
    private val checkFirmwareUpgradeRequest: (suspend (String) -> Result<FirmwareCheckResponse>)? = null,
    private val startFirmwareUpgradeRequest: (suspend (String) -> Result<FirmwareUpgradeResponse>)? = null,
    private val getToothbrushReportsRequest: (suspend (String?, String?, String) -> Result<ToothbrushReportsData>)? = null,
    private val checkDeviceAgreementConsentRequest: (suspend (String) -> Result<Boolean>)? = null
) : ViewModel() {

    // Every public method replaces the whole value with a copy built from the latest snapshot.
    // Coroutines therefore re-read _uiState.value when their results arrive, instead of reusing
    // the state they captured at launch.
    private val _uiState = MutableStateFlow(DeviceSettingsUiState())
    val uiState: StateFlow<DeviceSettingsUiState> = _uiState.asStateFlow()

    // An empty or blank id means no device is selected; hasCurrentDevice and isCurrentDevice both
    // depend on that. Held as Compose state, so an entry that asks isCurrentDevice recomposes once
    // loadDevice has switched the device.
    private var currentDeviceId: String by mutableStateOf("")
    // Runs the five-second factory reset countdown. It is cancelled by a new countdown, by
    // resetFactoryResetState and by loadDevice.
    private var countdownJob: Job? = null
    // Holds the check-then-start firmware coroutine, and later its progress-polling child.
    // Cancelling it stops whichever of the two is stored at that moment.
    private var firmwareUpgradeJob: Job? = null
    // At most one voice pack status poll runs at a time. startVoicePackStatusPolling cancels the
    // previous poll before it launches a new one.
    private var voicePackPollingJob: Job? = null
    // Set once a current-goal response for the current device has been applied.
    // clearToothbrushReportCache clears it again, so the next non-forced loadCurrentGoal after a
    // device switch fetches anew.
    private var hasLoadedCurrentGoal: Boolean = false
    // Each next-page field starts at 1, becomes 2 after a first page that has more, and then moves
    // one page at a time. It never moves past a page whose response reported no more data.
    private var nextGoalHistoryPage: Int = 1
    private var nextRewardRecordsPage: Int = 1
    private var nextSharingFriendsPage: Int = 1
    // Each report period keeps its own selected day. Switching between week and month then
    // restores the day picked earlier in that period.
    private var weekSelectedReportDate: String? = null
    private var monthSelectedReportDate: String? = null
    private var hasUserSelectedReportMonth: Boolean = false
    // Per-period loaded flags and record caches. Without force, loadToothbrushReports returns
    // early once the active period has loaded. setReportPeriod shows the cached list right away,
    // without a request.
    private var weekToothbrushReportsLoaded: Boolean = false
    private var monthToothbrushReportsLoaded: Boolean = false
    private var weekToothbrushReportRecords: List<ToothbrushReportItem> = emptyList()
    private var monthToothbrushReportRecords: List<ToothbrushReportItem> = emptyList()
    // Bumped by each report request, each period switch and each cache clear. A response is
    // applied only when the version it captured still equals this one, so a slow response for an
    // old range cannot overwrite a newer one.
    private var toothbrushReportRequestVersion: Long = 0L
    // Shared by the settings edits, the brush head reset and the rename. A newer edit of any of
    // these kinds stops the rollback of an older failing one. loadDevice bumps it so that failures
    // from the previous device never roll back the new one.
    private var settingsMutationVersion: Long = 0L
    // Paste-mode edits keep their own counter, so a general settings change does not suppress the
    // rollback of a failed paste-mode change.
    private var pasteModeMutationVersion: Long = 0L

    // Serializes settings mutations sent to the device
    private val settingsMutationMutex = Mutex()
    // The last settings the device is known to hold. Failed settings edits roll the UI back to its
    // values. It is replaced wholesale on load and on a synced refresh, and changed field by field
    // on successful edits.
    private var confirmedSettingsState: DeviceSettingsUiState = DeviceSettingsUiState()

    // A null or blank id never matches, even while no device is loaded. With currentDeviceId ""
    // and an argument of "", the result is false.
    fun isCurrentDevice(deviceId: String?): Boolean {
        return !deviceId.isNullOrBlank() && currentDeviceId == deviceId
    }

    fun hasCurrentDevice(): Boolean {
        return currentDeviceId.isNotBlank()
    }

    // The order matters. Jobs are cancelled and both mutation counters bumped before the id
    // changes, so coroutines still running for the old device find a different id or a stale
    // version and leave the new state alone.
    fun loadDevice(device: PairedDevice, subUserId: Int? = null, refreshOnLoad: Boolean = true) {
        countdownJob?.cancel()
        firmwareUpgradeJob?.cancel()
        voicePackPollingJob?.cancel()
        nextSettingsMutationVersion()
        nextPasteModeMutationVersion()
        // Besides the report caches, this also clears hasLoadedCurrentGoal, so goal data is
        // fetched again for the new device.
        clearToothbrushReportCache()
        resetPagedLists()
        // currentDeviceId is Compose state, so screens that call isCurrentDevice recompose as soon
        // as this assignment happens.
        currentDeviceId = device.id

        // Starts from a default state rather than copying the old one. Goal, reward, sharing,
        // firmware and voice pack fields of the previous device are dropped, and only the device
        // list's summary fields are carried over. The loading flag is true only when an id exists
        // and a refresh was asked for.
        val nextSettingsState = DeviceSettingsUiState().copy(
                deviceName = device.name,
                deviceType = device.type,
                isOwner = device.isOwner,
                isDetailStatusLoading = !device.id.isBlank() && refreshOnLoad,
                detailStatusErrorMessage = null,
                actionErrorMessage = null,
                isDeviceOnline = device.isOnline,
                batteryPercent = device.batteryPercent,
                brushHeadUsedDays = device.brushHeadUsedDays,
                brushHeadTotalDays = device.brushHeadTotalDays,
        )
        _uiState.value = nextSettingsState
        // The baseline matches the initial state, so a settings edit that fails before any sync
        // rolls back to these defaults.
        confirmedSettingsState = _uiState.value

        // A blank id still replaces the state above, which clears the screen, but nothing is
        // fetched.
        if (device.id.isBlank()) {
            return
        }
        // Device settings are taken from the response only when the list reports the device
        // online. For an offline device only status fields such as battery and brush head days are
        // refreshed.
        if (refreshOnLoad) {
            refreshCurrentDeviceInfo(
                syncSettings = device.isOnline,
                showDetailLoading = true
            )
        }
        // Runs whether or not refreshOnLoad is set. It loads only the report period that is
        // currently active, which is the default period because the state was just rebuilt.
        loadToothbrushReports(force = true)
    }
    private fun resetPagedLists() {
        nextGoalHistoryPage = 1
        nextRewardRecordsPage = 1
        nextSharingFriendsPage = 1
    }

    // 优先使用注入的请求函数，否则回退到设备仓库
    private suspend fun requestGetToothbrushReports(did: String, startDate: String, endDate: String): Result<ToothbrushReportsData> {
        val getToothbrushReportsRequest = getToothbrushReportsRequest
        if (getToothbrushReportsRequest != null) {
            return getToothbrushReportsRequest(did, startDate, endDate)
        }
        // The same fallback ends every request helper: an injected lambda first, then the
        // repository, and with neither, a failed Result rather than an exception.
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
        // Unlike retryLoadDeviceStatus, this applies the returned settings and makes them the
        // confirmed baseline. It leaves the loading flag and any existing status error as they are
        // until the response arrives. A blank id makes refreshCurrentDeviceInfo return at once.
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
                detailStatusErrorMessage = null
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

    // The source argument defaults to "device". Both polling loops pass "cache" instead.
    private suspend fun requestGetDeviceInfo(did: String, source: String = "device"): Result<Map<String, Any?>> {
        val getDeviceInfoRequest = getDeviceInfoRequest
        if (getDeviceInfoRequest != null) return getDeviceInfoRequest(did, source)
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.getDeviceInfo(did, source)
    }

    // Only owners may delete. The ownership check comes before the id check, so a shared device
    // with a blank id reports the ownership error. On success the deleted id is returned so the
    // caller can drop that entry.
    suspend fun deleteCurrentDevice(): Result<String> {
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

    // Without force, a second call while a check is in flight does nothing. A blank id sets
    // consent to false with an error message and sends no request.
    fun loadDeviceAgreementConsent(force: Boolean = false) {
        val targetDeviceId = currentDeviceId
        if (targetDeviceId.isBlank()) {
            _uiState.value = _uiState.value.copy(
                isDeviceAgreementConsentLoading = false,
                hasDeviceAgreementConsent = false,
                deviceAgreementConsentErrorMessage = "缺少设备信息"
            )
            return
        }
        if (!force && _uiState.value.isDeviceAgreementConsentLoading) {
            return
        }
        _uiState.value = _uiState.value.copy(
            isDeviceAgreementConsentLoading = true,
            deviceAgreementConsentErrorMessage = null
        )
        viewModelScope.launch {
            // targetDeviceId is captured before launch. Both branches compare it with the live id,
            // so a consent answer for a previous device is discarded.
            val result = requestCheckDeviceAgreementConsent(targetDeviceId)
            result.onSuccess { isAgreed ->
                // Ignore results for a device that is no longer the current one.
                if (currentDeviceId != targetDeviceId) return@onSuccess
                _uiState.value = _uiState.value.copy(
                    isDeviceAgreementConsentLoading = false,
                    hasDeviceAgreementConsent = isAgreed,
                    deviceAgreementConsentErrorMessage = null
                )
            }
            // A failed check reports consent as false, not unknown, so the screen treats it like a
            // refusal and shows the error.
            result.onFailure { error ->
                if (currentDeviceId != targetDeviceId) return@onFailure
                _uiState.value = _uiState.value.copy(
                    isDeviceAgreementConsentLoading = false,
                    hasDeviceAgreementConsent = false,
                    deviceAgreementConsentErrorMessage = error.toastMessage("检查设备协议授权失败")
                )
            }
        }
    }

    fun consumeDeviceAgreementConsentError() {
        _uiState.value = _uiState.value.copy(deviceAgreementConsentErrorMessage = null)
    }

    suspend fun factoryResetCurrentDevice(): Result<String> {
        // The local copy shadows the property. The id that is returned is therefore the one that
        // was reset, even if another device is loaded during the request.
        val currentDeviceId = currentDeviceId
        if (currentDeviceId.isBlank()) {
            return Result.failure(IllegalStateException("Current device id is blank"))
        }
        // map turns the Unit success into the device id, and a failure passes through unchanged.
        return requestFactoryResetToothbrush(currentDeviceId).map { currentDeviceId }
    }

    private suspend fun requestDeleteDevice(did: String): Result<Unit> {
        deleteDeviceRequest?.let { return it(did) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.deleteDevice(did)
    }

    private suspend fun requestCheckDeviceAgreementConsent(did: String): Result<Boolean> {
        checkDeviceAgreementConsentRequest?.let { return it(did) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.checkDeviceAgreementConsent(did)
    }

    // The settings map goes out exactly as built by toDeviceSettingsPayload, with four
    // integer-coded fields.
    private suspend fun requestUpdateDeviceSettings(
        did: String,
        settings: Map<String, Any>
    ): Result<Unit> {
        updateDeviceSettingsRequest?.let { return it(did, settings) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.updateDeviceSettings(did, settings)
    }

    // The suspend requests forward device settings calls to the injected handlers when
    // those are set, otherwise to the repository, and return their results.
    private suspend fun requestUpdateDeviceDisplayName(deviceDid: String, displayName: String): Result<Unit> =
        updateDeviceDisplayNameRequest?.invoke(deviceDid, displayName)
            ?: deviceRepository?.updateDeviceDisplayName(deviceDid, displayName)
            ?: Result.failure(IllegalStateException("Device repository is not initialized"))

    // A Result returned by the lambda is never null, so the elvis chain reaches the repository
    // only when the lambda is absent, and reaches the failure only when both are absent.
    private suspend fun requestCreateDeviceShare(deviceDid: String, key: String, type: String): Result<Unit> =
        createDeviceShareRequest?.invoke(deviceDid, key, type)
            ?: deviceRepository?.createDeviceShare(deviceDid, key, type)
            ?: Result.failure(IllegalStateException("Device repository is not initialized"))

    // Both callers pass page and size explicitly, so the defaults only matter for new callers.
    private suspend fun requestGetDeviceShareInvitations(deviceDid: String, page: Int = 1, pageSize: Int = DEFAULT_DEVICE_SHARING_PAGE_SIZE): Result<Map<String, Any?>> =
        getDeviceShareInvitationsRequest?.invoke(deviceDid, page, pageSize)
            ?: deviceRepository?.getDeviceShareInvitations(deviceDid, page, pageSize)
            ?: Result.failure(IllegalStateException("Device repository is not initialized"))

    // Rejecting an invitation needs only the invitation id, not the device id. cancelSharingFriend
    // uses it to cancel a share.
    private suspend fun requestRejectDeviceShareInvitation(invitationId: String): Result<Map<String, Any?>> =
        rejectDeviceShareInvitationRequest?.invoke(invitationId)
            ?: deviceRepository?.rejectDeviceShareInvitation(invitationId)
            ?: Result.failure(IllegalStateException("Device repository is not initialized"))

    // Receives the raw option.key, while the UI shows the normalized key as selected while the
    // switch runs.
    private suspend fun requestUpdateToothbrushVoicePack(deviceDid: String, key: String): Result<Unit> =
        updateToothbrushVoicePackRequest?.invoke(deviceDid, key)
            ?: deviceRepository?.updateToothbrushVoicePack(deviceDid, key)
            ?: Result.failure(IllegalStateException("Device repository is not initialized"))

    // The private request helpers forward device settings calls to an injected request
    // callback when one is set, and otherwise to the device repository.
    private suspend fun requestGetToothbrushVoicePacks(did: String): Result<Map<String, Any?>> {
        getToothbrushVoicePacksRequest?.let {
            return it.invoke(did)
        }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.getToothbrushVoicePacks(did)
    }

    private suspend fun requestFactoryResetToothbrush(did: String): Result<Unit> {
        factoryResetToothbrushRequest?.let {
            return it.invoke(did)
        }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.factoryResetToothbrush(did)
    }

    private suspend fun requestUpdateToothbrushExtrudePaste(did: String, enabled: Boolean): Result<Unit> {
        updateToothbrushExtrudePasteRequest?.let {
            return it.invoke(did, enabled)
        }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.updateToothbrushExtrudePaste(did, enabled)
    }

    private suspend fun requestUpdateToothbrushBrushHeadUsage(did: String, days: Int): Result<Unit> {
        updateToothbrushBrushHeadUsageRequest?.let {
            return it.invoke(did, days)
        }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.updateToothbrushBrushHeadUsage(did, days)
    }

    // The reward argument is non-null here, though the injected lambda type also accepts null.
    private suspend fun requestCreateToothbrushTask(did: String, days: Int, reward: String): Result<Unit> {
        createToothbrushTaskRequest?.let {
            return it.invoke(did, days, reward)
        }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.createToothbrushTask(did, days, reward)
    }

    // Request helpers for toothbrush tasks, reward records and firmware upgrade status
    // or start: each uses the injected request function when one is set, otherwise the
    // device repository, and fails when neither is available.
    private suspend fun requestGetCurrentToothbrushTask(did: String): Result<Map<String, Any?>> {
        getCurrentToothbrushTaskRequest?.let { return it(did) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.getCurrentToothbrushTask(did)
    }

    // Paging defaults to page 1 with 50 entries; page and size are forwarded unchanged to
    // whichever source handles the request.
    private suspend fun requestGetToothbrushTaskHistory(
        did: String,
        page: Int = 1,
        pageSize: Int = HISTORY_PAGE_SIZE,
    ): Result<Map<String, Any?>> {
        getToothbrushTaskHistoryRequest?.let { return it(did, page, pageSize) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.getToothbrushTaskHistory(did, page, pageSize)
    }

    private suspend fun requestGetToothbrushRewardRecords(
        did: String,
        page: Int = 1,
        pageSize: Int = HISTORY_PAGE_SIZE,
    ): Result<Map<String, Any?>> {
        getToothbrushRewardRecordsRequest?.let { return it(did, page, pageSize) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.getToothbrushRewardRecords(did, page, pageSize)
    }

    // The declared result is nullable, so both firmware callers cope with a successful but empty
    // response by falling back to the versions already in the state.
    private suspend fun requestCheckFirmwareUpgrade(did: String): Result<FirmwareCheckResponse?> {
        checkFirmwareUpgradeRequest?.let { return it(did) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.checkFirmwareUpgrade(did)
    }

    private suspend fun requestStartFirmwareUpgrade(did: String): Result<FirmwareUpgradeResponse> {
        startFirmwareUpgradeRequest?.let { return it(did) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.startFirmwareUpgrade(did)
    }

    // A display-only choice. It is never sent to the device and is reset to its default by
    // loadDevice.
    fun setBrushCalendarMode(mode: BrushCalendarMode) {
        _uiState.value = _uiState.value.copy(brushCalendarMode = mode)
    }

    // The paste amount, volume, clean mode and brushing duration setters go through
    // updateDeviceSettingsState, so they are sent to the device and rolled back if that fails.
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
        updateDeviceSettingsState { it.copy(brushingDuration = option) }
    }

    // Only local state changes; nothing is sent. The time period is kept consistent with the
    // count. TWICE with MIDDAY selected becomes DAY, THREE_TIMES with DAY selected becomes MIDDAY,
    // and any other mix is left alone.
    fun setBrushingFrequency(option: BrushingFrequencyOption) {
        val currentState = _uiState.value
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

    // Stores all four slot values at once, locally only. They are restored from
    // confirmedSettingsState if a later sent settings edit fails.
    fun saveBrushingTimeSlots(
        period: BrushingTimePeriod,
        daySlot: DayBrushingTimeSlot,
        middaySlot: MiddayBrushingTimeSlot,
        nightSlot: NightBrushingTimeSlot
    ) {
        _uiState.value = _uiState.value.copy(
            brushingTimePeriod = period,
            dayBrushingTimeSlot = daySlot,
            middayBrushingTimeSlot = middaySlot,
            nightBrushingTimeSlot = nightSlot
        )
    }

    // Shows the change at once, then sends the full four-field payload from nextState, not just
    // the changed field. The mutex lets only one request run at a time. A blank id only sets an
    // error, and the transform is not applied.
    private fun updateDeviceSettingsState(
        transform: (DeviceSettingsUiState) -> DeviceSettingsUiState
    ) {
        val targetDeviceId = currentDeviceId
        if (targetDeviceId.isBlank()) {
            _uiState.value = _uiState.value.copy(
                actionErrorMessage = "设备信息缺失"
            )
            return
        }
        val nextState = transform(_uiState.value)
        // The version is taken before the new state is published. Each of any number of rapid
        // edits holds its own number, and only the last one is the latest.
        val mutationVersion = nextSettingsMutationVersion()
        _uiState.value = nextState
        viewModelScope.launch {
            settingsMutationMutex.withLock {
                val payload = nextState.toDeviceSettingsPayload()
                val result = requestUpdateDeviceSettings(
                    did = targetDeviceId,
                    settings = payload
                )
                // On success only the settings fields of nextState are copied into the baseline,
                // and only if the device is still the same. A response for an old device cannot
                // move the new device's baseline.
                if (result.isSuccess) {
                    if (currentDeviceId == targetDeviceId) {
                        confirmedSettingsState = confirmedSettingsState.restoreSettingsFieldsFrom(nextState)
                    }
                }
                // Only the newest mutation for the same device rolls the UI back to the confirmed settings.
                if (result.isFailure && isLatestSettingsMutation(mutationVersion) && currentDeviceId == targetDeviceId) {
                    // The rollback copies every settings field from the baseline. That includes
                    // local-only fields such as frequency, time slots and timer options, so unsent
                    // changes made since the last confirmation are reverted as well.
                    _uiState.value = _uiState.value.restoreSettingsFieldsFrom(
                        confirmedSettingsState
                    ).copy(
                        actionErrorMessage = "保存设备设置失败"
                    )
                }
            }
        }
    }

    // Captures the id at launch and ignores the response if the device changed. On success, status
    // values that the response lacks keep their current values. On failure the device is shown
    // offline with an error.
    private fun refreshCurrentDeviceInfo(
        syncSettings: Boolean,
        showDetailLoading: Boolean
    ) {
        val targetDeviceId = currentDeviceId
        if (targetDeviceId.isBlank()) return

        // Without the loading flag, an old status error stays visible until a successful response
        // clears it.
        if (showDetailLoading) {
            _uiState.value = _uiState.value.copy(
                isDetailStatusLoading = true,
                detailStatusErrorMessage = null
            )
        }

        viewModelScope.launch {
            val deviceInfoResult = requestGetDeviceInfo(
                did = targetDeviceId,
                source = "device"
            )
            if (deviceInfoResult.isSuccess) {
                val info = deviceInfoResult.getOrThrow()
                if (currentDeviceId == targetDeviceId) {
                    // Each snapshot field is nullable, so a response that carries only battery
                    // data leaves the brush head days and the online flag unchanged.
                    val detailSnapshot = info.toDeviceDetailStatusSnapshot()
                    val baseState = _uiState.value.copy(
                        isDetailStatusLoading = false,
                        detailStatusErrorMessage = null,
                        isDeviceOnline = detailSnapshot.isOnline ?: _uiState.value.isDeviceOnline,
                        batteryPercent = detailSnapshot.batteryPercent ?: _uiState.value.batteryPercent,
                        brushHeadUsedDays = detailSnapshot.brushHeadUsedDays
                            ?: _uiState.value.brushHeadUsedDays,
                        brushHeadTotalDays = detailSnapshot.brushHeadTotalDays
                            ?: _uiState.value.brushHeadTotalDays
                    )
                    // With syncSettings, the parsed settings replace the on-screen ones and also
                    // become the confirmed baseline, so a later failed edit rolls back to what the
                    // device reported.
                    _uiState.value = if (syncSettings) {
                        baseState.applyDeviceSettingsPayload(info)
                    } else {
                        baseState
                    }
                    if (syncSettings) {
                        confirmedSettingsState = _uiState.value
                    }
                }
            }
            // A failure is taken to mean the device cannot be reached, so isDeviceOnline is forced
            // to false. That in turn blocks the rename and brush head dialogs.
            if (deviceInfoResult.isFailure && currentDeviceId == targetDeviceId) {
                _uiState.value = _uiState.value.copy(
                    isDetailStatusLoading = false,
                    detailStatusErrorMessage = "设备状态加载失败",
                    isDeviceOnline = false
                )
            }
        }
    }

    // Selecting the active period again is a no-op. Otherwise the version bump discards any
    // in-flight report request, and the cached list and date of the new period are shown without a
    // fetch. Callers must call loadToothbrushReports to fill a period that has not loaded yet.
    // Switching to week also hides the month overview.
    fun setReportPeriod(period: ReportPeriod) {
        if (_uiState.value.reportPeriod == period) return
        toothbrushReportRequestVersion += 1
        _uiState.value = _uiState.value.copy(
            reportPeriod = period,
            isToothbrushReportLoading = false,
            toothbrushReportRecords = period.cachedToothbrushReportRecords(),
            selectedReportDate = period.cachedSelectedReportDate(),
            showMonthOverview = if (period == ReportPeriod.MONTH) _uiState.value.showMonthOverview else false,
        )
    }

    fun setMonthOverviewVisible(visible: Boolean) {
        _uiState.value = _uiState.value.copy(showMonthOverview = visible)
    }

    // The flag is set even when the label is unchanged. In month view the list and selection are
    // cleared and the new month is fetched. In week view only the label is stored, and the month
    // cache keeps its records.
    fun setSelectedMonthLabel(monthLabel: String) {
        hasUserSelectedReportMonth = true
        if (_uiState.value.selectedMonthLabel == monthLabel) {
            return
        }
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
            monthToothbrushReportsLoaded = false
            loadToothbrushReports(force = true)
        }
    }

    fun toggleMonthOverview() {
        setMonthOverviewVisible(!_uiState.value.showMonthOverview)
    }

    // The selection is stored per period. In week view the stored day also decides which
    // Monday-to-Sunday range the next week query covers.
    fun selectReportDate(date: String) {
        when (_uiState.value.reportPeriod) {
            ReportPeriod.WEEK -> weekSelectedReportDate = date
            ReportPeriod.MONTH -> monthSelectedReportDate = date
        }
        _uiState.value = _uiState.value.copy(selectedReportDate = date)
    }

    fun dismissToothbrushReportError() {
        _uiState.value = _uiState.value.copy(toothbrushReportErrorMessage = null)
    }

    fun dismissVoicePacksError() {
        _uiState.value = _uiState.value.copy(voicePacksErrorMessage = null)
    }

    fun dismissGoalError() {
        _uiState.value = _uiState.value.copy(goalErrorMessage = null)
    }

    fun dismissGoalHistoryError() {
        _uiState.value = _uiState.value.copy(goalHistoryErrorMessage = null)
    }

    fun dismissRewardRecordsError() {
        _uiState.value = _uiState.value.copy(rewardRecordsErrorMessage = null)
    }

    // A blank id clears the list and shows an error only when forced. Without force, a load in
    // progress or a non-empty list makes this a no-op. The list is emptied while loading, so the
    // screen never shows packs of another device.
    fun loadVoicePacks(forceRefresh: Boolean = false) {
        val did = currentDeviceId
        if (did.isBlank()) {
            if (forceRefresh) {
                _uiState.value = _uiState.value.copy(
                    availableVoicePacks = emptyList(),
                    isVoicePacksLoading = false,
                    voicePacksErrorMessage = "缺少设备信息",
                )
            }
            return
        }
        if (!forceRefresh && (_uiState.value.isVoicePacksLoading || _uiState.value.availableVoicePacks.isNotEmpty())) {
            return
        }
        _uiState.value = _uiState.value.copy(
            availableVoicePacks = emptyList(),
            isVoicePacksLoading = true,
            voicePacksErrorMessage = null,
        )
        viewModelScope.launch {
            val result = requestGetToothbrushVoicePacks(did)
            // Results for a device that is no longer current are dropped.
            result.onSuccess { packs ->
                if (currentDeviceId == did) {
                    _uiState.value = _uiState.value.copy(
                        availableVoicePacks = packs.toVoicePackOptionList(),
                        isVoicePacksLoading = false,
                        voicePacksErrorMessage = null,
                    )
                }
            }
            // A failure leaves the list empty and shows the exception message, or a fixed message
            // when it has none.
            result.exceptionOrNull()?.let { error ->
                if (currentDeviceId == did) {
                    _uiState.value = _uiState.value.copy(
                        availableVoicePacks = emptyList(),
                        isVoicePacksLoading = false,
                        voicePacksErrorMessage = error.message ?: "获取设备语音包失败",
                    )
                }
            }
        }
    }

    // The guards come first. A blank id writes an error only when forced or when the period has
    // never loaded. A non-forced call returns while a request is running or after the period has
    // loaded. The range, version and loading flag are then set before the request is launched.
    fun loadToothbrushReports(force: Boolean) {
        val state = _uiState.value
        val deviceId = currentDeviceId
        val period = state.reportPeriod
        val selectedMonth = state.selectedMonthLabel
        if (deviceId.isBlank()) {
            if (force || !period.hasLoadedToothbrushReports()) {
                _uiState.value = _uiState.value.copy(
                    isToothbrushReportLoading = false,
                    toothbrushReportRecords = emptyList(),
                    selectedReportDate = null,
                    toothbrushReportErrorMessage = "缺少设备信息"
                )
            }
            return
        }

        if (!force && (_uiState.value.isToothbrushReportLoading || period.hasLoadedToothbrushReports())) {
            return
        }

        // In week view the range comes from the cached selected day, or today when there is none.
        // In month view it comes from the month label, and the cached day is ignored.
        val timeRange = period.toQueryTimeRange(selectedMonth, period.cachedSelectedReportDate())
        toothbrushReportRequestVersion += 1
        val requestVersion = toothbrushReportRequestVersion
        _uiState.value = _uiState.value.copy(
            isToothbrushReportLoading = true,
            toothbrushReportErrorMessage = null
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
                // The separate today record replaces any list entry with the same date, if today
                // falls inside the range. The list is then sorted newest first by date string.
                val sortedRecords = reports.records.normalizedWithTodayRecord(
                    todayRecord = reports.todayRecord,
                    timeRange = timeRange
                )
                    .sortedByDescending { it.date }
                // Today's record comes from the response when present. Otherwise it is looked up
                // in the list if the range covers today. Failing both, the value already shown is
                // kept.
                val todayRecord = reports.todayRecord ?: if (timeRange.includes(LocalDate.now().toString())) {
                    sortedRecords.firstOrNull { it.date == LocalDate.now().toString() }
                } else {
                    _uiState.value.todayToothbrushReportRecord
                }
                // Month filtering only picks the default selected date. The full sorted list is
                // what gets cached and shown in the state.
                val visibleRecords = if (period == ReportPeriod.MONTH) {
                    sortedRecords.filterByMonthLabel(selectedMonth)
                } else {
                    sortedRecords
                }
                val selectedReportDate = selectDefaultReportDate(
                    records = visibleRecords,
                    currentSelectedDate = period.cachedSelectedReportDate()
                )
                // Caching marks the period as loaded. Later non-forced loads and period switches
                // reuse this list until loadDevice or a month change clears it.
                period.updateToothbrushReportCache(sortedRecords, selectedReportDate)
                _uiState.value = _uiState.value.copy(
                    isToothbrushReportLoading = false,
                    toothbrushReportRecords = sortedRecords,
                    todayToothbrushReportRecord = todayRecord,
                    selectedReportDate = selectedReportDate,
                    toothbrushReportErrorMessage = null
                )
            }.onFailure { error ->
                if (currentDeviceId != deviceId || requestVersion != toothbrushReportRequestVersion) {
                    return@onFailure
                }
                _uiState.value = _uiState.value.copy(
                    isToothbrushReportLoading = false,
                    toothbrushReportErrorMessage = error.message ?: "获取刷牙记录失败"
                )
            }
        }
    }

    // Unlike refreshDeviceSettingsOnEnter, this shows the loading flag, syncs settings only when
    // the device is currently shown online, and also reloads the reports of the active period.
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

    // The version bump makes any in-flight report response stale before the caches are emptied.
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

    // These ReportPeriod extensions are members of the class so they can reach the private
    // per-period fields. Each when lists both periods, so a new ReportPeriod value will not
    // compile until every one is extended.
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

    // A blank title becomes a default, and the reward is filtered by normalizeGoalReward before it
    // is trimmed. Only the days and reward are sent; the title is shown locally until
    // loadCurrentGoal replaces it. A reward of " !!ab " keeps only "ab".
    fun createGoal(title: String, reward: String, totalDays: Int) {
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            _uiState.value = _uiState.value.copy(goalErrorMessage = "设备信息缺失")
            return
        }

        val normalizedTitle = title.trim().ifEmpty { "刷牙目标" }
        val normalizedReward = normalizeGoalReward(reward).trim().ifEmpty { "小奖励" }
        // Zero or negative days become 1. goalCalendarChecks has one false entry per day, so 7 days
        // gives seven entries.
        val normalizedDays = totalDays.coerceAtLeast(1)
        // The whole pre-change state is kept. On failure it is restored as it was, which also
        // discards any unrelated edits made while the request ran.
        val previousState = _uiState.value
        // Show the new goal right away; the previous state is restored if creation fails.
        val optimisticGoal = previousState.copy(
            goalStatus = GoalStatus.ACTIVE,
            goalTitle = normalizedTitle,
            goalReward = normalizedReward,
            goalTotalDays = normalizedDays,
            goalCompletedDays = 0,
            goalCalendarChecks = List(normalizedDays) { false },
            goalBottomActionMode = GoalBottomActionMode.REWARD_PRIMARY,
            goalOverlayState = GoalOverlayState.NONE
        )
        _uiState.value = optimisticGoal

        viewModelScope.launch {
            val result = requestCreateToothbrushTask(
                did = deviceId,
                days = normalizedDays,
                reward = normalizedReward
            )
            // On success the optimistic goal is replaced by server data: goal, history and rewards
            // are all force-reloaded, but only if the device is unchanged.
            result.onSuccess {
                if (currentDeviceId == deviceId) {
                    loadCurrentGoal(force = true)
                    loadGoalHistory(force = true)
                    loadRewardRecords(force = true)
                }
            }.onFailure {
                if (currentDeviceId != deviceId) {
                    return@onFailure
                }
                _uiState.value = previousState.copy(
                    goalErrorMessage = "创建刷牙任务失败"
                )
            }
        }
    }

    // A blank id shows the empty goal with the default seven days, but only when forced or when a
    // goal is still shown. Without force, the call returns while a load is running or after one
    // has succeeded.
    fun loadCurrentGoal(force: Boolean) {
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            if (force || _uiState.value.goalStatus != GoalStatus.EMPTY) {
                _uiState.value = _uiState.value.copy(
                    isGoalLoading = false,
                    goalErrorMessage = "缺少设备信息",
                    goalStatus = GoalStatus.EMPTY,
                    goalCompletedDays = 0,
                    goalTotalDays = 7,
                    goalCalendarChecks = emptyList(),
                )
            }
            return
        }
        if (!force && (_uiState.value.isGoalLoading || hasLoadedCurrentGoal)) {
            return
        }
        _uiState.value = _uiState.value.copy(isGoalLoading = true, goalErrorMessage = null)
        viewModelScope.launch {
            requestGetCurrentToothbrushTask(deviceId)
                .onSuccess { data ->
                    // Drop results that arrive after the device has changed.
                    if (currentDeviceId == deviceId) {
                        // A payload with no recognizable task means no current goal. The empty
                        // state with seven days is shown instead of an error.
                        val snapshot = data.toGoalTaskSnapshotOrNull()
                        hasLoadedCurrentGoal = true
                        _uiState.value = if (snapshot == null) {
                            _uiState.value.copy(
                                isGoalLoading = false,
                                goalErrorMessage = null,
                                goalStatus = GoalStatus.EMPTY,
                                goalCompletedDays = 0,
                                goalTotalDays = 7,
                                goalCalendarChecks = emptyList(),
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

    // Nothing is changed until the server confirms. On success goal, history and rewards are
    // reloaded. A failure goes to actionErrorMessage, not goalErrorMessage.
    fun abortCurrentGoal() {
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            _uiState.value = _uiState.value.copy(actionErrorMessage = "设备信息缺失")
            return
        }
        viewModelScope.launch {
            requestAbortCurrentToothbrushTask(deviceId)
                .onSuccess {
                    if (currentDeviceId == deviceId) {
                        loadCurrentGoal(true)
                        loadGoalHistory(true)
                        loadRewardRecords(true)
                    }
                }
                .onFailure { error ->
                    if (currentDeviceId == deviceId) {
                        _uiState.value = _uiState.value.copy(
                            actionErrorMessage = error.toastMessage("终止当前刷牙任务失败")
                        )
                    }
                }
        }
    }

    fun showAbortGoalConfirmation() {
        _uiState.value = _uiState.value.copy(goalOverlayState = GoalOverlayState.ABORT_CONFIRM)
    }

    // Always requests page 1 and replaces the list. Without force, it returns while any history
    // load runs or once the list has entries. On success the next page is 2 if more data exists,
    // and otherwise stays 1.
    fun loadGoalHistory(force: Boolean = false) {
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            if (force || _uiState.value.historyGoals.isNotEmpty()) {
                _uiState.value = _uiState.value.copy(
                    isGoalHistoryLoading = false,
                    isGoalHistoryLoadingMore = false,
                    goalHistoryHasMore = false,
                    goalHistoryErrorMessage = "缺少设备信息",
                    historyGoals = emptyList()
                )
            }
            return
        }
        if (!force && (_uiState.value.isGoalHistoryLoading || _uiState.value.isGoalHistoryLoadingMore ||
                _uiState.value.historyGoals.isNotEmpty())
        ) {
            return
        }
        nextGoalHistoryPage = 1
        _uiState.value = _uiState.value.copy(
            isGoalHistoryLoading = true,
            isGoalHistoryLoadingMore = false,
            goalHistoryErrorMessage = null
        )
        viewModelScope.launch {
            requestGetToothbrushTaskHistory(deviceId, 1, HISTORY_PAGE_SIZE)
                .onSuccess { data ->
                    if (currentDeviceId == deviceId) {
                        val items = data.toGoalTaskSnapshotList().map { it.toHistoryGoalItem() }
                        // With no server totals, a full page of 50 items counts as having more. A
                        // page of 49 ends paging.
                        val hasMore = data.hasMorePage(1, HISTORY_PAGE_SIZE, items.size)
                        nextGoalHistoryPage = if (hasMore) 2 else 1
                        _uiState.value = _uiState.value.copy(
                            isGoalHistoryLoading = false,
                            isGoalHistoryLoadingMore = false,
                            goalHistoryHasMore = hasMore,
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
                            goalHistoryHasMore = false,
                            goalHistoryErrorMessage = error.message ?: "获取历史刷牙任务失败"
                        )
                    }
                }
        }
    }

    // One page size serves both the goal history and the reward record requests.
    companion object {
        private const val HISTORY_PAGE_SIZE = 50
    }



    // Requires a loaded device, hasMore set, and no history load in progress. The loading-more
    // flag is set before launch, so a second call during the request returns early.
    fun loadMoreGoalHistory() {
        val deviceId = currentDeviceId
        val stateSnapshot = _uiState.value
        if (deviceId.isBlank()) return
        if (!stateSnapshot.goalHistoryHasMore) return
        if (stateSnapshot.isGoalHistoryLoading || stateSnapshot.isGoalHistoryLoadingMore) return

        val page = nextGoalHistoryPage
        _uiState.value = stateSnapshot.copy(
            isGoalHistoryLoadingMore = true,
            goalHistoryErrorMessage = null
        )

        viewModelScope.launch {
            val result = requestGetToothbrushTaskHistory(deviceId, page = page, pageSize = HISTORY_PAGE_SIZE)
            result.onSuccess { data ->
                // Results for a device that is no longer selected are dropped.
                if (currentDeviceId != deviceId) return@launch
                val newItems = data.toGoalTaskSnapshotList().map { it.toHistoryGoalItem() }
                val hasMore = data.hasMorePage(page = page, pageSize = HISTORY_PAGE_SIZE, loadedCount = newItems.size)
                // After page 2 with more data, the next page is 3. Without more it stays 2, and
                // since hasMore is now false, loadMoreGoalHistory will not request it again.
                nextGoalHistoryPage = if (hasMore) page + 1 else page
                _uiState.value = _uiState.value.copy(
                    isGoalHistoryLoadingMore = false,
                    goalHistoryHasMore = hasMore,
                    historyGoals = _uiState.value.historyGoals + newItems,
                    goalHistoryErrorMessage = null
                )
            }.onFailure { e ->
                if (currentDeviceId != deviceId) return@launch
                _uiState.value = _uiState.value.copy(
                    isGoalHistoryLoadingMore = false,
                    goalHistoryErrorMessage = e.message ?: "获取历史刷牙任务失败"
                )
            }
        }
    }

    // Mirrors loadGoalHistory for reward records: page 1 replaces the list, and without force, a
    // load in progress or an existing list makes it a no-op.
    fun loadRewardRecords(force: Boolean = false) {
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            if (force || _uiState.value.rewardRecords.isNotEmpty()) {
                _uiState.value = _uiState.value.copy(
                    isRewardRecordsLoading = false,
                    isRewardRecordsLoadingMore = false,
                    rewardRecordsHasMore = false,
                    rewardRecordsErrorMessage = "缺少设备信息",
                    rewardRecords = emptyList()
                )
            }
            return
        }
        if (!force) {
            val state = _uiState.value
            if (state.isRewardRecordsLoading || state.isRewardRecordsLoadingMore) return
            if (state.rewardRecords.isNotEmpty()) return
        }
        nextRewardRecordsPage = 1
        _uiState.value = _uiState.value.copy(
            isRewardRecordsLoading = true,
            isRewardRecordsLoadingMore = false,
            rewardRecordsErrorMessage = null
        )
        viewModelScope.launch {
            val result = requestGetToothbrushRewardRecords(
                deviceId,
                page = 1,
                pageSize = HISTORY_PAGE_SIZE
            )
            result.onSuccess { data ->
                if (currentDeviceId != deviceId) return@launch
                // toRewardRecordList falls back to reading task entries when the response holds no
                // reward entries, so a task-shaped response still yields records.
                val records = data.toRewardRecordList()
                val hasMore = data.hasMorePage(page = 1, pageSize = HISTORY_PAGE_SIZE, loadedCount = records.size)
                nextRewardRecordsPage = if (hasMore) 2 else 1
                _uiState.value = _uiState.value.copy(
                    isRewardRecordsLoading = false,
                    isRewardRecordsLoadingMore = false,
                    rewardRecordsErrorMessage = null,
                    rewardRecordsHasMore = hasMore,
                    rewardRecords = records
                )
            }.onFailure { e ->
                if (currentDeviceId != deviceId) return@launch
                _uiState.value = _uiState.value.copy(
                    isRewardRecordsLoading = false,
                    isRewardRecordsLoadingMore = false,
                    rewardRecordsHasMore = false,
                    rewardRecordsErrorMessage = e.message ?: "获取奖励记录失败"
                )
            }
        }
    }

    // Mirrors loadMoreGoalHistory: it appends the next page and moves the page counter forward
    // only while the server reports more data.
    fun loadMoreRewardRecords() {
        val deviceId = currentDeviceId
        val stateSnapshot = _uiState.value
        if (deviceId.isBlank()) return
        if (!stateSnapshot.rewardRecordsHasMore) return
        if (stateSnapshot.isRewardRecordsLoading || stateSnapshot.isRewardRecordsLoadingMore) return

        val page = nextRewardRecordsPage
        _uiState.value = stateSnapshot.copy(
            isRewardRecordsLoadingMore = true,
            rewardRecordsErrorMessage = null
        )

        viewModelScope.launch {
            val result = requestGetToothbrushRewardRecords(
                deviceId,
                page = page,
                pageSize = HISTORY_PAGE_SIZE
            )
            result.onSuccess { data ->
                if (currentDeviceId != deviceId) return@launch
                val records = data.toRewardRecordList()
                val hasMore = data.hasMorePage(page = page, pageSize = HISTORY_PAGE_SIZE, loadedCount = records.size)
                nextRewardRecordsPage = if (hasMore) page + 1 else page
                _uiState.value = _uiState.value.copy(
                    isRewardRecordsLoadingMore = false,
                    rewardRecordsHasMore = hasMore,
                    rewardRecords = _uiState.value.rewardRecords + records,
                    rewardRecordsErrorMessage = null
                )
            }.onFailure { e ->
                if (currentDeviceId != deviceId) return@launch
                _uiState.value = _uiState.value.copy(
                    isRewardRecordsLoadingMore = false,
                    rewardRecordsErrorMessage = e.message ?: "获取奖励记录失败"
                )
            }
        }
    }

    // Claims go straight to deviceRepository; no injected lambda is used, so without a repository
    // the call silently does nothing. Nothing changes before the response, and on success every
    // record with the same taskId is marked redeemed.
    fun redeemReward(index: Int) {
        val record = _uiState.value.rewardRecords.getOrNull(index) ?: return
        // Out-of-range indexes, already redeemed records and records without a task are ignored;
        // the record reads redeemed once the backend has taken the claim.
        if (record.redeemed) return
        val taskId = record.taskId ?: return
        val repository = deviceRepository ?: return
        val deviceId = currentDeviceId
        viewModelScope.launch {
            val result = repository.claimToothbrushReward(deviceId, taskId)
            if (currentDeviceId != deviceId) return@launch
            result.onSuccess {
                _uiState.value = _uiState.value.copy(
                    rewardRecords = _uiState.value.rewardRecords.map { if (it.taskId == taskId) it.copy(redeemed = true) else it }
                )
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(rewardRecordsErrorMessage = e.message ?: "领取刷牙任务奖励失败")
            }
        }
    }

    // Local only; nothing is sent. The failed day is the first day not completed, clamped into
    // range. With 3 of 7 days done it is index 3. With 7 of 7 it is 6. With a total of 0 the upper
    // bound becomes 0.
    fun failCurrentGoal() {
        val failIdx = _uiState.value.goalCompletedDays.coerceIn(0, (_uiState.value.goalTotalDays - 1).coerceAtLeast(0))
        _uiState.value = _uiState.value.copy(
            goalStatus = GoalStatus.FAILED,
            goalFailedDayIndex = failIdx,
            goalBottomActionMode = GoalBottomActionMode.HISTORY_PRIMARY,
            goalOverlayState = GoalOverlayState.FAIL
        )
    }

    // Resets the goal card to placeholder title, reward and seven unchecked days without
    // contacting the server. The drafts are cleared to seven days and an empty reward.
    fun resetGoalToEmpty() {
        _uiState.value = _uiState.value.copy(
            goalStatus = GoalStatus.EMPTY,
            goalTitle = "睡前刷牙",
            goalReward = "吃份小蛋糕",
            goalDraftTotalDays = 7,
            goalDraftReward = "",
            goalTotalDays = 7,
            goalCalendarChecks = List(7) { false },
            goalBottomActionMode = GoalBottomActionMode.REWARD_PRIMARY,
            goalOverlayState = GoalOverlayState.NONE
        )
    }

    // Creates a new task with the same number of days, clamped to at least 1. The active state is
    // shown at once. On failure the state from before this call is restored with an error message,
    // which also drops any edits made during the request.
    fun restartGoal() {
        val current = _uiState.value
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            _uiState.value = current.copy(actionErrorMessage = "设备信息缺失")
            return
        }
        val days = current.goalTotalDays.coerceAtLeast(1)
        // Falls back to the draft reward, then to a default reward.
        val rewardText = normalizeGoalReward(current.goalReward).trim().ifEmpty {
            normalizeGoalReward(current.goalDraftReward).trim()
        }.ifEmpty { "小奖励" }
        _uiState.value = current.copy(
            goalStatus = GoalStatus.ACTIVE,
            goalReward = rewardText,
            goalDraftTotalDays = days,
            goalDraftReward = rewardText,
            goalTotalDays = days,
            goalCalendarChecks = List(days) { false },
            goalBottomActionMode = GoalBottomActionMode.REWARD_PRIMARY,
            goalOverlayState = GoalOverlayState.NONE
        )
        viewModelScope.launch {
            requestCreateToothbrushTask(deviceId, days, rewardText)
                .onSuccess {
                    if (currentDeviceId == deviceId) {
                        loadCurrentGoal(force = true)
                        loadGoalHistory(force = true)
                        loadRewardRecords(force = true)
                    }
                }
                .onFailure { error ->
                    if (currentDeviceId == deviceId) {
                        _uiState.value = current.copy(
                            actionErrorMessage = error.toastMessage("重启刷牙任务失败")
                        )
                    }
                }
        }
    }

    fun resetGoalDraft() {
        _uiState.value = _uiState.value.copy(
            goalDraftTotalDays = 7,
            goalDraftReward = ""
        )
    }

    // The draft day count is stored as given, without clamping. createGoal and restartGoal clamp
    // their day counts when they use them.
    fun setGoalDraftDays(days: Int) {
        _uiState.value = _uiState.value.copy(goalDraftTotalDays = days)
    }

    // Drafts pass through the same filter as sent rewards, so the field never holds characters
    // that createGoal would drop.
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

    // Closing reward info leaves history as the main action. Closing success or fail brings the
    // reward action back. Other overlays keep the current mode.
    fun dismissGoalOverlay() {
        val current = _uiState.value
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

    // Shows the new mode at once. Only CONTINUOUS sends true; every other mode sends false. On
    // failure only pasteMode returns to its value before this call, and only if no newer
    // paste-mode change was made. Success updates just pasteMode in the baseline.
    fun setPasteMode(mode: PasteMode) {
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            _uiState.value = _uiState.value.copy(actionErrorMessage = "设备信息缺失")
            return
        }
        val current = _uiState.value
        val nextState = current.copy(pasteMode = mode)
        val mutationVersion = nextPasteModeMutationVersion()
        _uiState.value = nextState
        viewModelScope.launch {
            val result = requestUpdateToothbrushExtrudePaste(deviceId, mode == PasteMode.CONTINUOUS)
            val error = result.exceptionOrNull()
            if (error == null && currentDeviceId == deviceId) {
                confirmedSettingsState = confirmedSettingsState.copy(pasteMode = mode)
            }
            if (error != null &&
                currentDeviceId == deviceId &&
                isLatestPasteModeMutation(mutationVersion)
            ) {
                _uiState.value = _uiState.value.copy(
                    actionErrorMessage = "出膏控制失败",
                    pasteMode = current.pasteMode
                )
            }
        }
    }

    // The timer toggle and reminder option are local only. A failed settings save can revert them
    // from the baseline.
    fun setTimerEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(timerEnabled = enabled)
    }

    fun setTimerReminderOption(option: TimerReminderOption) {
        _uiState.value = _uiState.value.copy(timerReminderOption = option)
    }

    // Ignores taps while a switch runs. The new key is shown as selected right away. If the
    // request fails, the previous key is restored and any poll is cancelled.
    fun setVoicePack(option: VoicePackOption) {
        val did = currentDeviceId
        if (did.isBlank()) {
            _uiState.value = _uiState.value.copy(actionErrorMessage = "设备信息缺失")
            return
        }
        if (_uiState.value.isVoicePackSwitching) {
            return
        }
        val previousState = _uiState.value
        _uiState.value = previousState.copy(
            isVoicePackSwitching = true,
            voicePackSwitchProgress = 0,
            voicePackSwitchStatusText = "正在切换语音包...",
            selectedVoicePackKey = option.normalizedKey,
        )
        viewModelScope.launch {
            requestUpdateToothbrushVoicePack(did, option.key)
                .onSuccess {
                    if (currentDeviceId != did) {
                        return@launch
                    }
                    // Status is polled only when a device info source exists. Otherwise an
                    // accepted request ends the switch at once, without confirmation from the
                    // device.
                    if (deviceRepository != null || getDeviceInfoRequest != null) {
                        startVoicePackStatusPolling(did, previousState.selectedVoicePackKey)
                    } else {
                        _uiState.value = _uiState.value.copy(
                            isVoicePackSwitching = false,
                            voicePackSwitchProgress = null,
                            voicePackSwitchStatusText = null,
                        )
                    }
                }
                .onFailure { error ->
                    if (currentDeviceId != did) {
                        return@launch
                    }
                    voicePackPollingJob?.cancel()
                    _uiState.value = _uiState.value.copy(
                        actionErrorMessage = error.toastMessage("语音包更新失败"),
                        isVoicePackSwitching = false,
                        voicePackSwitchProgress = null,
                        voicePackSwitchStatusText = null,
                        selectedVoicePackKey = previousState.selectedVoicePackKey,
                    )
                }
        }
    }

    // Polls the cached device info until the voice pack switch completes, fails or times out.
    private fun startVoicePackStatusPolling(did: String, fallbackVoicePackKey: String) {
        // Up to 20 reads of cached device info, with 1.5 s after each one, give roughly 30 s
        // before the timeout branch after the loop.
        voicePackPollingJob?.cancel()
        voicePackPollingJob = viewModelScope.launch {
            repeat(20) { attempt ->
                val result = requestGetDeviceInfo(did, "cache")
                // The device check runs after every request, so switching devices ends the poll at
                // its next response.
                if (currentDeviceId != did) {
                    return@launch
                }
                result.onSuccess { payload ->
                    if (currentDeviceId != did) {
                        return@launch
                    }
                    val status = payload.toVoicePackSwitchStatus()
                    // Every successful poll applies the device's settings and replaces the whole
                    // confirmed baseline with the resulting state.
                    val updatedState = _uiState.value.applyDeviceSettingsPayload(payload).copy(
                        isVoicePackSwitching = !status.isCompleted,
                        voicePackSwitchProgress = status.progress,
                        voicePackSwitchStatusText = status.statusText,
                    )
                    _uiState.value = updatedState
                    confirmedSettingsState = updatedState
                    // Completion first writes the finished status text, then clears the switching
                    // fields at once, so the screen drops the progress display.
                    if (status.isCompleted) {
                        _uiState.value = _uiState.value.copy(
                            isVoicePackSwitching = false,
                            voicePackSwitchProgress = null,
                            voicePackSwitchStatusText = null,
                        )
                        return@launch
                    }
                    // A reported failure restores the key that was selected before the switch and
                    // stops polling.
                    if (status.isFailed) {
                        _uiState.value = _uiState.value.copy(
                            actionErrorMessage = "语音包更新失败",
                            isVoicePackSwitching = false,
                            voicePackSwitchProgress = null,
                            voicePackSwitchStatusText = null,
                            selectedVoicePackKey = fallbackVoicePackKey,
                        )
                        return@launch
                    }
                }.onFailure { error ->
                    if (currentDeviceId != did) {
                        return@launch
                    }
                    // Failed requests are retried silently. Only a failure on the 20th attempt
                    // shows an error, and it also clears isVoicePackSwitching, so the timeout
                    // branch below is skipped.
                    if (attempt == 19) {
                        _uiState.value = _uiState.value.copy(
                            actionErrorMessage = error.toastMessage("语音包状态查询超时"),
                            isVoicePackSwitching = false,
                            voicePackSwitchProgress = null,
                            voicePackSwitchStatusText = null,
                            selectedVoicePackKey = fallbackVoicePackKey,
                        )
                    }
                }
                delay(1_500)
            }
            // Reached when 20 polls showed neither completion nor failure. The switch is ended and
            // the previous key restored.
            if (currentDeviceId == did && _uiState.value.isVoicePackSwitching) {
                _uiState.value = _uiState.value.copy(
                    actionErrorMessage = "语音包切换超时",
                    isVoicePackSwitching = false,
                    voicePackSwitchProgress = null,
                    voicePackSwitchStatusText = null,
                    selectedVoicePackKey = fallbackVoicePackKey,
                )
            }
        }
    }

    // Only owners of an online device can rename. The text field starts with the current name cut
    // to 20 characters.
    fun showRenameDialog() {
        if (!_uiState.value.isDeviceOnline || !_uiState.value.isOwner) {
            return
        }
        _uiState.value = _uiState.value.copy(
            showRenameDialog = true,
            renameText = _uiState.value.deviceName.take(MaxDeviceRenameLength),
        )
    }

    fun dismissRenameDialog() {
        _uiState.value = _uiState.value.copy(showRenameDialog = false)
    }

    fun showBrushHeadResetDialog() {
        if (!_uiState.value.isDeviceOnline) {
            return
        }
        _uiState.value = _uiState.value.copy(showBrushHeadResetDialog = true)
    }

    fun dismissBrushHeadResetDialog() {
        _uiState.value = _uiState.value.copy(showBrushHeadResetDialog = false)
    }


    // Shows 0 of 90 used days at once and sends a usage of 90 days. The settings counter is shared
    // with edits and renames, so a newer one of those keeps its state if this reset fails. Success
    // changes nothing further, and the baseline is not updated because brush head days are not
    // settings fields.
    fun confirmBrushHeadReset() {
        val did = currentDeviceId
        if (did.isBlank()) {
            _uiState.value = _uiState.value.copy(actionErrorMessage = "设备信息缺失")
            return
        }
        val previousState = _uiState.value
        val nextState = previousState.copy(
            brushHeadUsedDays = 0,
            brushHeadTotalDays = 90,
            showBrushHeadResetDialog = false
        )
        val mutationVersion = nextSettingsMutationVersion()
        _uiState.value = nextState
        viewModelScope.launch {
            requestUpdateToothbrushBrushHeadUsage(
                did = did,
                days = 90
            )
                .onFailure {
                    // A newer settings change supersedes this one; keep its state.
                    if (!isLatestSettingsMutation(mutationVersion)) {
                        return@launch
                    }
                    _uiState.value = _uiState.value.restoreBrushHeadFieldsFrom(
                        previousState
                    ).copy(
                        actionErrorMessage = "刷头重置失败",
                        showBrushHeadResetDialog = false
                    )
                }
        }
    }

    // Each keystroke passes through normalizeDeviceRenameInput with the 20-character limit before
    // it is stored.
    fun updateRenameText(text: String) {
        _uiState.value = _uiState.value.copy(
            renameText = text.normalizeDeviceRenameInput(MaxDeviceRenameLength)
        )
    }

    // The checks run in order: non-owners return silently, then an empty name, then a blank id,
    // then an unchanged name (which just closes the dialog), then disallowed characters. The new
    // name shows at once. onSuccess runs only after the server accepts, even if the device has
    // since changed.
    fun confirmRename(onSuccess: () -> Unit = {}) {
        if (!_uiState.value.isOwner) return
        val newName = _uiState.value.renameText.trim()
        if (newName.isEmpty()) {
            _uiState.value = _uiState.value.copy(actionErrorMessage = "请输入设备名称")
            return
        }
        val did = currentDeviceId
        if (did.isBlank()) {
            _uiState.value = _uiState.value.copy(actionErrorMessage = "设备信息缺失")
            return
        }
        if (newName == _uiState.value.deviceName) {
            _uiState.value = _uiState.value.copy(showRenameDialog = false)
            return
        }
        if (!newName.isValidDeviceRename()) {
            _uiState.value = _uiState.value.copy(
                actionErrorMessage = "设备名称仅支持中文、字母、数字和空格"
            )
            return
        }
        val previousState = _uiState.value
        val nextState = previousState.copy(
            deviceName = newName,
            showRenameDialog = false,
            renameText = newName
        )
        val mutationVersion = nextSettingsMutationVersion()
        _uiState.value = nextState
        viewModelScope.launch {
            val result = requestUpdateDeviceDisplayName(did, newName)
            result.onSuccess {
                onSuccess()
            }
            result.onFailure {
                // A newer settings change supersedes this one; keep its state.
                if (!isLatestSettingsMutation(mutationVersion)) {
                    return@launch
                }
                _uiState.value = _uiState.value.restoreRenameFieldsFrom(
                    previousState
                ).copy(
                    actionErrorMessage = "设备重命名失败",
                    showRenameDialog = false
                )
            }
        }
    }

    fun showUnbindDialog() {
        if (!_uiState.value.isOwner) return
        _uiState.value = _uiState.value.copy(showUnbindDialog = true)
    }

    fun dismissUnbindDialog() {
        _uiState.value = _uiState.value.copy(showUnbindDialog = false)
    }

    // Owner only. Cancelling firmwareUpgradeJob here also stops any running upgrade progress poll.
    // The check itself is not stored in that job, so it cannot be cancelled through it.
    fun checkFirmwareUpdate() {
        if (!_uiState.value.isOwner) {
            return
        }
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            _uiState.value =
                _uiState.value.copy(
                    isFirmwareLoading = false,
                    firmwareErrorMessage = "设备信息缺失",
                    firmwareState = FirmwareState.FAILED,
                )
            return
        }
        firmwareUpgradeJob?.cancel()
        _uiState.value =
            _uiState.value.copy(
                isFirmwareLoading = true,
                firmwareErrorMessage = null,
            )
        viewModelScope.launch {
            requestCheckFirmwareUpgrade(deviceId)
                .onSuccess { response ->
                    if (currentDeviceId != deviceId) return@onSuccess
                    // Blank versions from the cloud fall back to what is already known.
                    val currentFirmware =
                        response?.currentFirmwareVersion?.ifBlank { _uiState.value.currentFirmware }
                            ?: _uiState.value.currentFirmware
                    // An empty current version keeps the one in state. An empty latest version
                    // copies the current one, so the versions match and only a positive firmwareID
                    // can report an upgrade.
                    val latestFirmware =
                        response?.firmwareVersion?.ifBlank { currentFirmware } ?: currentFirmware
                    val hasUpgrade = response.hasFirmwareUpgrade(currentFirmware, latestFirmware)
                    _uiState.value =
                        _uiState.value.copy(
                            currentFirmware = currentFirmware,
                            latestFirmware = latestFirmware,
                            isFirmwareLoading = false,
                            firmwareErrorMessage = null,
                            firmwareState = if (hasUpgrade) FirmwareState.NEW_VERSION else FirmwareState.UP_TO_DATE,
                        )
                }.onFailure {
                    if (currentDeviceId != deviceId) return@onFailure
                    _uiState.value =
                        _uiState.value.copy(
                            isFirmwareLoading = false,
                            firmwareErrorMessage = "检查固件更新失败",
                            firmwareState = FirmwareState.FAILED,
                        )
                }
        }
    }

    // Shows downloading at 0 % before anything is sent, then checks again. If no upgrade exists
    // the state settles on up to date. Otherwise the resolved versions are stored and the start
    // request is sent.
    fun startFirmwareUpdate() {
        if (!_uiState.value.isOwner) {
            return
        }
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            _uiState.value =
                _uiState.value.copy(
                    isFirmwareLoading = false,
                    firmwareErrorMessage = "设备信息缺失",
                    firmwareState = FirmwareState.FAILED,
                )
            return
        }
        firmwareUpgradeJob?.cancel()
        _uiState.value =
            _uiState.value.copy(
                isFirmwareLoading = true,
                firmwareErrorMessage = null,
                firmwareState = FirmwareState.DOWNLOADING,
                downloadProgress = 0f,
            )
        firmwareUpgradeJob = viewModelScope.launch {
            val checkResult = requestCheckFirmwareUpgrade(deviceId)
            if (checkResult.exceptionOrNull() != null) {
                _uiState.value =
                    _uiState.value.copy(
                        isFirmwareLoading = false,
                        firmwareErrorMessage = "检查固件更新失败",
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
            val hasUpgrade = checkResponse.hasFirmwareUpgrade(resolvedCurrentFirmware, resolvedLatestFirmware)
            if (!hasUpgrade) {
                _uiState.value =
                    _uiState.value.copy(
                        currentFirmware = resolvedCurrentFirmware,
                        latestFirmware = resolvedLatestFirmware,
                        isFirmwareLoading = false,
                        firmwareErrorMessage = null,
                        firmwareState = FirmwareState.UP_TO_DATE,
                    )
                return@launch
            }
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
                        pollFirmwareUpgradeProgress(deviceId)
                    }
                return@launch
            }
            _uiState.value =
                _uiState.value.copy(
                    isFirmwareLoading = false,
                    firmwareErrorMessage = "启动固件升级失败",
                    firmwareState = FirmwareState.FAILED,
                )
        }
    }

    fun retryFirmwareUpdate() {
        _uiState.value = _uiState.value.copy(firmwareErrorMessage = null)
        startFirmwareUpdate()
    }

    // 最多轮询 20 次，每次间隔 1.5 秒
    internal suspend fun pollFirmwareUpgradeProgress(did: String) {
        repeat(20) {
            val result = requestGetDeviceInfo(did, source = "cache")
            result.onFailure {
                _uiState.value = _uiState.value.copy(
                    isFirmwareLoading = false,
                    firmwareErrorMessage = "获取升级进度失败",
                    firmwareState = FirmwareState.FAILED
                )
                return
            }

            val data = result.getOrThrow()
            val status = data.toFirmwareUpgradeStatus()
            // The version reported during the upgrade becomes currentFirmware, which shows the new
            // version once the device reports it.
            val latestFirmware = data.firstStringByKeys("firmwareVersion", "firmware_version")

            if (status.isFailed) {
                _uiState.value = _uiState.value.copy(
                    isFirmwareLoading = false,
                    firmwareErrorMessage = "获取升级进度失败",
                    firmwareState = FirmwareState.FAILED
                )
                return
            }

            if (status.isCompleted) {
                _uiState.value = _uiState.value.copy(
                    currentFirmware = latestFirmware ?: _uiState.value.currentFirmware,
                    isFirmwareLoading = false,
                    firmwareErrorMessage = null,
                    firmwareState = FirmwareState.SUCCESS_RECONNECT,
                    downloadProgress = 1.0f
                )
                return
            }

            // A progress of 47 gives 0.47f, and no progress gives 0f. Values are already clamped
            // to 0 to 100 by toFirmwareUpgradeStatus.
            val progress = (status.progress ?: 0).coerceIn(0, 100) / 100.0f
            _uiState.value = _uiState.value.copy(
                currentFirmware = latestFirmware ?: _uiState.value.currentFirmware,
                isFirmwareLoading = true,
                firmwareErrorMessage = null,
                firmwareState = FirmwareState.DOWNLOADING,
                downloadProgress = progress
            )

            delay(1500)
        }

        _uiState.value = _uiState.value.copy(
            isFirmwareLoading = false,
            firmwareErrorMessage = "固件升级超时",
            firmwareState = FirmwareState.FAILED
        )
    }

    // Starts at 5, then each second shows 4, 3, 2, 1 and 0. After the fifth second the reset is
    // marked ready. Calling it again restarts from 5.
    fun startFactoryResetCountdown() {
        countdownJob?.cancel()
        _uiState.value = _uiState.value.copy(
            factoryResetCountdown = 5,
            factoryResetReady = false
        )

        countdownJob = viewModelScope.launch {
            repeat(5) { index ->
                delay(1000)
                val nextCountdown = 4 - index
                _uiState.value = _uiState.value.copy(factoryResetCountdown = nextCountdown)
            }

            _uiState.value = _uiState.value.copy(factoryResetReady = true)
        }
    }

    fun updateSharingSearchQuery(query: String) {
        _uiState.value = _uiState.value.copy(sharingSearchQuery = query)
    }

    /** 拉取设备分享关系列表（invitations）。 */
    fun refreshDeviceSharing(showLoading: Boolean = true) {
        if (!_uiState.value.isOwner) return
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            _uiState.value = _uiState.value.copy(actionErrorMessage = "设备信息缺失")
            return
        }
        nextSharingFriendsPage = 1
        if (showLoading) {
            _uiState.value = _uiState.value.copy(
                isSharingLoading = true,
                isSharingLoadingMore = false,
                sharingHasMore = false
            )
        }
        viewModelScope.launch {
            val result = requestGetDeviceShareInvitations(
                deviceDid = deviceId,
                page = 1,
                pageSize = DEFAULT_DEVICE_SHARING_PAGE_SIZE
            )
            result.onSuccess { response ->
                if (currentDeviceId != deviceId) return@launch
                val friends = response.toSharingFriendList()
                val hasMore = response.hasMorePage(
                    page = 1,
                    pageSize = DEFAULT_DEVICE_SHARING_PAGE_SIZE,
                    loadedCount = friends.size
                )
                nextSharingFriendsPage = if (hasMore) 2 else 1
                _uiState.value = _uiState.value.copy(
                    isSharingLoading = false,
                    isSharingLoadingMore = false,
                    sharingFriends = friends,
                    sharingHasMore = hasMore,
                    deviceSharingStage = when {
                        _uiState.value.deviceSharingStage == DeviceSharingStage.INPUT ->
                            DeviceSharingStage.INPUT
                        _uiState.value.deviceSharingStage == DeviceSharingStage.RESULT ->
                            DeviceSharingStage.RESULT
                        friends.isEmpty() -> DeviceSharingStage.EMPTY
                        else -> DeviceSharingStage.LIST
                    }
                )
            }.onFailure { error ->
                if (currentDeviceId != deviceId) return@launch
                _uiState.value = _uiState.value.copy(
                    isSharingLoading = false,
                    isSharingLoadingMore = false,
                    sharingHasMore = false,
                    actionErrorMessage = error.toastMessage("查询设备共享失败")
                )
            }
        }
    }

    /** 继续拉取更多设备分享关系列表（使用保存的下页游标）。 */
    fun loadMoreSharingFriends() {
        val state = _uiState.value
        if (!state.isOwner || !state.sharingHasMore) return
        if (state.isSharingLoading || state.isSharingLoadingMore) return
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) return

        val nextPage = nextSharingFriendsPage
        _uiState.value = state.copy(isSharingLoadingMore = true)
        viewModelScope.launch {
            val result = requestGetDeviceShareInvitations(
                deviceDid = deviceId,
                page = nextPage,
                pageSize = DEFAULT_DEVICE_SHARING_PAGE_SIZE
            )
            result.onSuccess { response ->
                val friends = response.toSharingFriendList()
                val hasMore = response.hasMorePage(
                    page = nextPage,
                    pageSize = DEFAULT_DEVICE_SHARING_PAGE_SIZE,
                    loadedCount = friends.size
                )
                nextSharingFriendsPage = if (hasMore) nextPage + 1 else nextPage
                val current = _uiState.value
                _uiState.value = current.copy(
                    isSharingLoadingMore = false,
                    // 按邀请 ID（缺失时依次退回用户 ID、账号）去重，保留先出现的一条
                    sharingFriends = (current.sharingFriends + friends).distinctBy {
                        it.invitationId.ifBlank { it.userId.ifBlank { it.account } }
                    },
                    sharingHasMore = hasMore
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isSharingLoadingMore = false,
                    actionErrorMessage = error.toastMessage("查询设备共享失败")
                )
            }
        }
    }

    /** 进入共享流程「共享输入」阶段. */
    fun showSharingInput() {
        if (!_uiState.value.isOwner) return
        _uiState.value = _uiState.value.copy(
            deviceSharingStage = DeviceSharingStage.INPUT,
            sharingSearchQuery = "",
            sharingSearchResult = null
        )
    }

    /** 退出共享流程回到「共享列表」或「空状态」. */
    fun resetSharingFlow() {
        _uiState.value = _uiState.value.copy(
            deviceSharingStage = if (_uiState.value.sharingFriends.isEmpty()) {
                DeviceSharingStage.EMPTY
            } else {
                DeviceSharingStage.LIST
            },
            sharingSearchQuery = "",
            sharingSearchResult = null
        )
    }

    /** 进入「共享结果」阶段. */
    fun searchSharingAccount() {
        val account = _uiState.value.sharingSearchQuery.trim()
        if (account.isEmpty()) return
        _uiState.value = _uiState.value.copy(
            deviceSharingStage = DeviceSharingStage.RESULT,
            sharingSearchResult = account
        )
    }

    // The sharing-friend actions, the factory-reset state reset and the settings and paste-mode
    // version counters.
    fun addSharingFriend(onCompleted: (Boolean) -> Unit) {
        if (!_uiState.value.isOwner) {
            onCompleted(false)
            return
        }
        // The stored search result wins over the raw query, so text edited after searching is
        // ignored.
        val friend = _uiState.value.sharingSearchResult?.trim()
            ?: _uiState.value.sharingSearchQuery.trim()
        if (friend.isEmpty()) {
            onCompleted(false)
            return
        }
        // Duplicates are detected by account only, so an entry known only by a different
        // invitation or user id is not caught.
        if (_uiState.value.sharingFriends.any { it.account == friend }) {
            _uiState.value = _uiState.value.copy(actionErrorMessage = "该好友已共享")
            onCompleted(false)
            return
        }
        val did = currentDeviceId
        if (did.isBlank()) {
            _uiState.value = _uiState.value.copy(actionErrorMessage = "设备信息缺失")
            onCompleted(false)
            return
        }
        _uiState.value = _uiState.value.copy(isSharingLoading = true)
        viewModelScope.launch {
            requestCreateDeviceShare(
                deviceDid = did,
                key = friend,
                type = friend.toSharingKeyType(),
            ).onSuccess {
                // A pending entry with the account as userId is added at once, then a silent
                // refresh replaces the list with server data. onCompleted(true) is called right
                // after launching that refresh, not after it ends.
                _uiState.value = _uiState.value.copy(
                    sharingFriends = (_uiState.value.sharingFriends + SharingFriend(
                        userId = friend,
                        account = friend,
                        status = DeviceShareInvitationStatus.PENDING,
                    )).distinctBy { it.invitationId.ifBlank { it.userId.ifBlank { it.account } } },
                    isSharingLoading = false,
                    deviceSharingStage = DeviceSharingStage.LIST,
                    sharingSearchQuery = "",
                    sharingSearchResult = null,
                )
                refreshDeviceSharing(showLoading = false)
                onCompleted(true)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isSharingLoading = false,
                    actionErrorMessage = error.toastMessage("创建设备共享失败"),
                )
                onCompleted(false)
            }
        }
    }

    // Local only. Marks every friend that matches by invitation id, user id or account as
    // accepted, and returns to the list view.
    fun markSharingAccepted(friend: SharingFriend) {
        _uiState.value = _uiState.value.copy(
            sharingFriends = _uiState.value.sharingFriends.map { item ->
                if (item.matchesSharingFriend(friend)) {
                    item.copy(status = DeviceShareInvitationStatus.ACCEPTED)
                } else {
                    item
                }
            },
            deviceSharingStage = DeviceSharingStage.LIST,
        )
    }

    // Owner only. A missing invitation id falls back to the user id. The loading flag raised here
    // is cleared by the silent refresh that runs on success.
    fun cancelSharingFriend(friend: SharingFriend) {
        if (!_uiState.value.isOwner) return
        val invitationId = friend.invitationId.ifBlank { friend.userId }
        if (invitationId.isBlank()) {
            _uiState.value = _uiState.value.copy(actionErrorMessage = "共享邀请ID缺失")
            return
        }
        _uiState.value = _uiState.value.copy(isSharingLoading = true, actionErrorMessage = null)
        viewModelScope.launch {
            requestRejectDeviceShareInvitation(
                invitationId = invitationId,
            ).onSuccess {
                refreshDeviceSharing(showLoading = false)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isSharingLoading = false,
                    actionErrorMessage = error.toastMessage("取消共享失败"),
                )
            }
        }
    }

    // Stops any running countdown and returns to the starting count of 5, not ready.
    fun resetFactoryResetState() {
        countdownJob?.cancel()
        _uiState.value = _uiState.value.copy(
            factoryResetCountdown = 5,
            factoryResetReady = false,
        )
    }

    // Each counter only grows. A caller keeps the number it was given and later compares it with
    // the live value to learn whether a newer change has started.
    private fun nextSettingsMutationVersion(): Long {
        settingsMutationVersion += 1
        return settingsMutationVersion
    }

    private fun isLatestSettingsMutation(version: Long): Boolean =
        settingsMutationVersion == version

    private fun nextPasteModeMutationVersion(): Long {
        pasteModeMutationVersion += 1
        return pasteModeMutationVersion
    }

    private fun isLatestPasteModeMutation(version: Long): Boolean =
        pasteModeMutationVersion == version
}

/**
 * Caps both the rename text field and the text that fills it when the dialog opens.
 */
private const val MaxDeviceRenameLength = 20
/**
 * The canonical key that all the Chinese aliases map to in toCanonicalVoicePackKey.
 */
private const val DefaultVoicePackKey = "zh"
private const val DeviceListPageSize = 50
/**
 * Task status codes read by goalStatusValue. Processing maps to active, failed and aborted to
 * failed, and both success codes to completed.
 */
private const val ToothbrushTaskStatusProcessing = 0
private const val ToothbrushTaskStatusFailed = 1
private const val ToothbrushTaskStatusAborted = 2
private const val ToothbrushTaskStatusSuccessPendingReward = 3
private const val ToothbrushTaskStatusSuccessCompleted = 4
/**
 * Per-day result codes. toToothbrushTaskDayResults clamps every value into the range 0 to 2.
 */
private const val ToothbrushTaskDayResultNotStarted = 0
private const val ToothbrushTaskDayResultSuccess = 1
private const val ToothbrushTaskDayResultFailed = 2
/**
 * The limit counts kept code points, not UTF-16 units or input characters.
 */
private const val MaxGoalRewardLength = 40

/**
 * A positive firmwareID means an upgrade exists, whatever the versions say. Otherwise both
 * versions must be non-empty and differ after normalization: "v1.2" against "V1.2 " means no
 * upgrade, and an empty version means no upgrade.
 */
internal fun FirmwareCheckResponse?.hasFirmwareUpgrade(
    currentFirmware: String,
    latestFirmware: String
): Boolean {
    if (this != null && firmwareID > 0) return true
    val normalizedCurrent = normalizedFirmwareVersion(currentFirmware)
    val normalizedLatest = normalizedFirmwareVersion(latestFirmware)
    return normalizedCurrent.isNotEmpty() &&
        normalizedLatest.isNotEmpty() &&
        normalizedCurrent != normalizedLatest
}

/**
 * Removes one leading lowercase v and then one uppercase V, trimming around them, so " v1.0 " and
 * "V1.0" both become "1.0".
 */
private fun normalizedFirmwareVersion(version: String): String {
    return version
        .trim()
        .removePrefix("v")
        .removePrefix("V")
        .trim()
}

/**
 * Walks the string by code point and keeps only letters, digits and spaces. A surrogate-pair emoji
 * is skipped as one unit and does not count. Each Chinese character counts as one of the 40.
 */
internal fun normalizeGoalReward(source: String): String {
    return buildString {
        var index = 0
        var characterCount = 0
        // Limit counts code points, not UTF-16 chars.
        while (index < source.length && characterCount < MaxGoalRewardLength) {
            val codePoint = Character.codePointAt(source, index)
            if (codePoint.isGoalRewardAllowed()) {
                appendCodePoint(codePoint)
                characterCount++
            }
            index += Character.charCount(codePoint)
        }
    }
}

private fun Int.isGoalRewardAllowed(): Boolean {
    return Character.isLetterOrDigit(this) || this == ' '.code
}

/**
 * Only these four fields are sent. Local options such as frequency, time slots and the timer are
 * never part of the payload.
 */
private fun DeviceSettingsUiState.toDeviceSettingsPayload(): Map<String, Any> = mapOf(
    "pasteAmount" to pasteAmountAgeGroup.toApiValue(),
    "cleanMode" to cleanMode.toApiValue(),
    "brushTime" to brushingDuration.toApiValue(),
    "volumeLevel" to volumeLevel.toApiValue()
)

/**
 * Copies the thirteen settings-related fields and nothing else. It is used both ways: to move
 * confirmed values into the UI on failure, and to move sent values into the baseline on success.
 */
private fun DeviceSettingsUiState.restoreSettingsFieldsFrom(
    previousState: DeviceSettingsUiState
): DeviceSettingsUiState {
    return copy(
        pasteAmountAgeGroup = previousState.pasteAmountAgeGroup,
        cleanMode = previousState.cleanMode,
        brushingDuration = previousState.brushingDuration,
        brushingFrequency = previousState.brushingFrequency,
        brushingTimePeriod = previousState.brushingTimePeriod,
        dayBrushingTimeSlot = previousState.dayBrushingTimeSlot,
        middayBrushingTimeSlot = previousState.middayBrushingTimeSlot,
        nightBrushingTimeSlot = previousState.nightBrushingTimeSlot,
        timerReminderOption = previousState.timerReminderOption,
        volumeLevel = previousState.volumeLevel,
        pasteMode = previousState.pasteMode,
        timerEnabled = previousState.timerEnabled,
        selectedVoicePackKey = previousState.selectedVoicePackKey
    )
}

private fun DeviceSettingsUiState.restoreBrushHeadFieldsFrom(
    previousState: DeviceSettingsUiState
): DeviceSettingsUiState {
    return copy(
        brushHeadUsedDays = previousState.brushHeadUsedDays,
        brushHeadTotalDays = previousState.brushHeadTotalDays
    )
}

private fun DeviceSettingsUiState.restoreRenameFieldsFrom(
    previousState: DeviceSettingsUiState
): DeviceSettingsUiState {
    return copy(
        deviceName = previousState.deviceName,
        renameText = previousState.renameText
    )
}

/**
 * Pads or trims the day results to totalDays. With 7 days and results [1,1,2], four not-started
 * days are added, the checks become [T,T,F,F,F,F,F] and the failed index is 2. With no results, 3
 * of 5 done gives [T,T,T,F,F].
 */
internal fun DeviceSettingsUiState.applyGoalTaskSnapshot(
    task: GoalTaskSnapshot
): DeviceSettingsUiState {
    val totalDays = task.totalDays.coerceAtLeast(1)
    val completedDays = task.completedDays.coerceIn(0, totalDays)
    val dayResults = task.dayResults
        ?.takeIf { it.isNotEmpty() }
        ?.let { results ->
            when {
                results.size >= totalDays -> results.take(totalDays)
                else -> results + List(totalDays - results.size) { ToothbrushTaskDayResultNotStarted }
            }
        }
    val failedDayIndex = dayResults?.indexOfFirst { it == ToothbrushTaskDayResultFailed }
        ?.takeIf { it >= 0 }
    // A completed or failed task opens its overlay. An active or empty task keeps whatever overlay
    // is already shown.
    val overlayState = when (task.status) {
        GoalStatus.COMPLETED -> GoalOverlayState.SUCCESS
        GoalStatus.FAILED -> GoalOverlayState.FAIL
        GoalStatus.ACTIVE,
        GoalStatus.EMPTY -> goalOverlayState
    }
    return copy(
        goalStatus = task.status,
        goalTitle = task.title,
        goalReward = task.reward,
        goalTotalDays = totalDays,
        goalCompletedDays = completedDays,
        goalCalendarChecks = dayResults
            ?.map { it == ToothbrushTaskDayResultSuccess }
            ?: List(totalDays) { index -> index < completedDays },
        goalFailedDayIndex = when (task.status) {
            // If no day result marks the failure, the first day not completed is used, clamped to
            // the last day.
            GoalStatus.FAILED -> failedDayIndex ?: completedDays.coerceIn(0, totalDays - 1)
            GoalStatus.ACTIVE,
            GoalStatus.COMPLETED,
            GoalStatus.EMPTY -> null
        },
        goalBottomActionMode = when (task.status) {
            GoalStatus.COMPLETED -> GoalBottomActionMode.HISTORY_PRIMARY
            GoalStatus.FAILED,
            GoalStatus.ACTIVE,
            GoalStatus.EMPTY -> GoalBottomActionMode.REWARD_PRIMARY
        },
        goalOverlayState = overlayState
    )
}

private fun GoalTaskSnapshot.toHistoryGoalItem(): GoalHistoryItem {
    return GoalHistoryItem(
        title = title,
        date = date,
        completedDays = completedDays,
        totalDays = totalDays,
        reward = reward,
        completed = status == GoalStatus.COMPLETED,
        statusLabel = when (status) {
            GoalStatus.COMPLETED -> "完成"
            GoalStatus.FAILED -> "失败"
            GoalStatus.ACTIVE -> "进行中"
            GoalStatus.EMPTY -> "未知"
        }
    )
}

/**
 * The title falls back from reward to task title to a fixed text. No taskId is set, so records
 * built this way cannot be claimed through redeemReward.
 */
private fun GoalTaskSnapshot.toRewardRecord(): RewardRecord {
    return RewardRecord(
        title = reward.ifBlank { title.ifBlank { "奖励已解锁！" } },
        date = date,
        redeemed = redeemed
    )
}

/**
 * Reads status from alias keys anywhere in the nested response. A missing total is derived from
 * used plus remaining days: 30 used and 60 remaining gives 90. Used days are capped at the total.
 * With only remaining days and a total, used is total minus remaining, floored at 0.
 */
private fun Map<String, Any?>.toDeviceDetailStatusSnapshot(): DeviceDetailStatusSnapshot {
    val brushHeadTotalDays = findIntValue(
        "brushHeadTotalDays",
        "brush_head_total_days",
        "headTotalDays",
        "totalDays",
        "lifeDays",
        "lifeday",
        "headLifeDays"
    )?.coerceAtLeast(0)
    val brushHeadUsedDays = findIntValue(
        "brushHeadUsageDays",
        "brushHeadUsedDays",
        "brush_head_used_days",
        "headUsedDays",
        "usedDays",
        "used_day",
        "consumeDays",
        "consumedDays"
    )?.coerceAtLeast(0)
    val brushHeadRemainingDays = findIntValue(
        "brushHeadRemainingDays",
        "brush_head_remaining_days",
        "headRemainingDays",
        "remainingDays",
        "remainDays",
        "restDays",
        "leftDays"
    )?.coerceAtLeast(0)
    val resolvedBrushHeadTotalDays = brushHeadTotalDays
        ?: if (brushHeadUsedDays != null && brushHeadRemainingDays != null) {
            brushHeadUsedDays + brushHeadRemainingDays
        } else {
            null
        }
    val resolvedBrushHeadUsedDays = when {
        brushHeadUsedDays != null && resolvedBrushHeadTotalDays != null -> brushHeadUsedDays
            .coerceAtMost(resolvedBrushHeadTotalDays)
        brushHeadUsedDays != null -> brushHeadUsedDays
        brushHeadRemainingDays != null && resolvedBrushHeadTotalDays != null -> {
            (resolvedBrushHeadTotalDays - brushHeadRemainingDays).coerceAtLeast(0)
        }
        else -> null
    }
    val batteryStatus = findIntValue("batteryStatus", "battery_status")
    val batteryPercent = findIntValue(
        "batteryPercent",
        "battery_percent",
        "battery",
        "batteryLevel",
        "battery_level",
        "power",
        "electricity",
        "soc"
    )?.coerceIn(0, 100)
    // An explicit online flag wins. Otherwise any battery or brush head value counts as online.
    // With neither, null keeps the state's previous value.
    val hasLiveTelemetry = batteryPercent != null ||
        batteryStatus != null ||
        resolvedBrushHeadUsedDays != null ||
        resolvedBrushHeadTotalDays != null

    return DeviceDetailStatusSnapshot(
        isOnline = findBooleanValue(
            "isOnline",
            "is_online",
            "online",
            "connected",
            "isConnected"
        ) ?: if (hasLiveTelemetry) true else null,
        batteryPercent = batteryPercent,
        batteryStatus = batteryStatus,
        brushHeadUsedDays = resolvedBrushHeadUsedDays,
        brushHeadTotalDays = resolvedBrushHeadTotalDays
    )
}

private fun Map<String, Any?>.findBooleanValue(vararg keys: String): Boolean? {
    return keys.firstNotNullOfOrNull { key -> findValueByKey(key)?.asBooleanOrNull() }
}

private fun Map<String, Any?>.findIntValue(vararg keys: String): Int? {
    return keys.firstNotNullOfOrNull { key -> findValueByKey(key)?.asIntOrNull() }
}

private fun Map<String, Any?>.findValueByKey(targetKey: String): Any? {
    val normalizedTargetKey = targetKey.normalizeLookupKey()
    return deepFindValueByKey(normalizedTargetKey)
}

// Depth-first search through nested maps and lists for the first non-null value under the key.
private fun Any?.deepFindValueByKey(normalizedTargetKey: String): Any? {
    return when (this) {
        is Map<*, *> -> entries.firstNotNullOfOrNull { (key, nestedValue) ->
            when {
                // A matching key returns its value without searching inside it. Other keys are
                // searched recursively in map order. A matching key with a null value is passed
                // over, and the search goes on.
                key?.toString()?.normalizeLookupKey() == normalizedTargetKey -> nestedValue
                key != null -> nestedValue.deepFindValueByKey(normalizedTargetKey)
                else -> null
            }
        }
        is Iterable<*> -> firstNotNullOfOrNull { nestedValue ->
            nestedValue.deepFindValueByKey(normalizedTargetKey)
        }
        else -> null
    }
}

/**
 * Keeps only letters and digits, lowercased, so "brush_head_total_days" and "brushHeadTotalDays"
 * both become "brushheadtotaldays" and match each other.
 */
private fun String.normalizeLookupKey(): String {
    return filter { it.isLetterOrDigit() }.lowercase()
}

/**
 * Numbers are truncated to an integer first, so 2.5 is true and 0.5 is false. Strings outside the
 * listed words give null, so the lookup moves on to the next key.
 */
private fun Any?.asBooleanOrNull(): Boolean? {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "online", "connected" -> true
            "0", "false", "offline", "disconnected" -> false
            else -> null
        }
        else -> null
    }
}

/**
 * Numbers are truncated, so 12.9 gives 12. A string such as "12.0" does not parse and gives null.
 */
private fun Any?.asIntOrNull(): Int? {
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull()
        else -> null
    }
}

private fun Any?.asLongOrNull(): Long? {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull()
        else -> null
    }
}

/**
 * A value containing @ is an email, an all-digit value such as "12345" is a phone, and anything
 * else is a user id. An empty string counts as all digits, but addSharingFriend rejects empty
 * input before this.
 */
private fun String.toSharingKeyType(): String {
    return when {
        contains("@") -> "email"
        all { it.isDigit() } -> "phone"
        else -> "uid"
    }
}

/**
 * Blank ids never match, but accounts are compared even when both are empty.
 */
private fun SharingFriend.matchesSharingFriend(other: SharingFriend): Boolean {
    return (invitationId.isNotBlank() && invitationId == other.invitationId) ||
        (userId.isNotBlank() && userId == other.userId) ||
        account == other.account
}

/**
 * Reads the first list found under the alias keys and drops duplicate friends. If no entry parses,
 * the whole response is tried as a single friend.
 */
private fun Map<String, Any?>.toSharingFriendList(): List<SharingFriend> {
    return sequenceOf(
        firstListByKeys("invitations", "shares", "items", "records", "list", "users", "data")
    )
        .filterNotNull()
        .flatMap { list ->
            list.mapNotNull { item ->
                (item as? Map<*, *>)?.toStringAnyMap()?.toSharingFriendOrNull()
            }
        }.distinctBy { "${it.invitationId.ifBlank { it.userId.ifBlank { it.account } }}" }
        .toList()
        .ifEmpty {
            toSharingFriendOrNull()?.let { listOf(it) }.orEmpty()
        }
}

/**
 * Total pages wins when present: page 2 of 3 has more. Next comes a total count: with 120 items at
 * 50 per page, page 2 has more (100 < 120) and page 3 does not. Failing both, a full page implies
 * more.
 */
private fun Map<String, Any?>.hasMorePage(
    page: Int,
    pageSize: Int,
    loadedCount: Int
): Boolean {
    val totalPages = firstIntByKeys("totalPages", "pages")
    if (totalPages != null && totalPages > 0) {
        return page < totalPages
    }
    val totalNum = firstLongByKeys("totalNum", "total", "count")
    if (totalNum != null && totalNum > 0) {
        return page.toLong() * pageSize.toLong() < totalNum
    }
    return loadedCount >= pageSize
}

/**
 * A numeric status is decoded together with any accepted flag. Otherwise the listed words count as
 * accepted and everything else as not accepted. An entry with neither user id nor account is
 * dropped, and a blank account falls back to the user id.
 */
private fun Map<String, Any?>.toSharingFriendOrNull(): SharingFriend? {
    val invitationId = firstStringByKeys("id", "invitationId", "invitation_id").orEmpty()
    val userId = firstStringByKeys("userId", "uid", "targetUserId").orEmpty()
    val account = firstStringByKeys(
        "targetUserName",
        "targetAccount",
        "targetPhone",
        "targetEmail",
        "key",
        "account",
        "phone",
        "email",
        "nickname",
        "name",
        "userName",
        "userAccount"
    ).orEmpty()
    val isAccepted = firstBooleanByKeys("accepted", "isAccepted", "confirmed", "isConfirmed")
    val statusCode = firstIntByKeys("status", "state")
    val status = statusCode?.let { DeviceShareInvitationStatus.fromRawStatus(it, isAccepted) }
        ?: when (firstStringByKeys("status", "state").orEmpty().trim().lowercase()) {
            "accepted",
            "success",
            "confirmed",
            "ok" -> DeviceShareInvitationStatus.fromRawStatus(rawStatus = null, accepted = true)
            else -> DeviceShareInvitationStatus.fromRawStatus(rawStatus = null, accepted = false)
        }
    val sharedAtText = toDeviceShareTimeLabel(
        firstStringByKeys("createdAt", "created_at", "sharedAt", "shared_at")
    )
    if (userId.isBlank() && account.isBlank()) return null
    return SharingFriend(
        invitationId = invitationId,
        userId = userId,
        account = account.ifBlank { userId },
        status = status,
        sharedAtText = sharedAtText
    )
}

/**
 * A timestamp with an offset is shown in the local zone as date, newline, time. Text without an
 * offset fails to parse and falls back to swapping T for a newline and keeping 16 characters.
 */
private fun toDeviceShareTimeLabel(text: String?): String {
    val value = text?.trim().orEmpty()
    if (value.isEmpty()) return ""
    return runCatching {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd\nHH:mm"))
    }.getOrElse {
        value.replace('T', '\n').take(16)
    }
}

/**
 * Each field tries its numeric code first, then a case-insensitive enum name, and otherwise keeps
 * the current value. Duration also accepts a plain number of seconds. Fields not listed here are
 * never changed by device payloads.
 */
private fun DeviceSettingsUiState.applyDeviceSettingsPayload(
    rawSettings: Map<String, Any?>
): DeviceSettingsUiState {
    val settings = rawSettings.unwrapDeviceSettingsMap()
    return copy(
        pasteAmountAgeGroup = settings.pasteAmountValue()
            ?: settings.enumValue("pasteAmountAgeGroup", PasteAmountAgeGroup.entries)
            ?: pasteAmountAgeGroup,
        cleanMode = settings.cleanModeValue()
            ?: settings.enumValue("cleanMode", CleanMode.entries)
            ?: cleanMode,
        brushingDuration = settings.brushingDurationValue()
            ?: brushingDuration,
        volumeLevel = settings.volumeLevelValue()
            ?: settings.enumValue("volumeLevel", VolumeLevel.entries)
            ?: volumeLevel,
        selectedVoicePackKey = settings.voicePackKeyValue() ?: selectedVoicePackKey
    )
}

private fun Map<String, Any?>.unwrapDeviceSettingsMap(): Map<String, Any?> {
    // Only a top-level "settings" map is unwrapped. Without one, the top level itself is read.
    val nestedSettings = settingsValue("settings") as? Map<*, *>
    return nestedSettings?.toStringAnyMap() ?: this
}

/**
 * Unlike findValueByKey, this looks at top-level entries only. Entries whose value is null are
 * skipped.
 */
private fun Map<String, Any?>.settingsValue(vararg keys: String): Any? {
    return entries.firstNotNullOfOrNull { (key, value) ->
        if (keys.any { it.normalizeLookupKey() == key.normalizeLookupKey() }) {
            value
        } else {
            null
        }
    }
}

/**
 * A stored value of "mute" matches VolumeLevel.MUTE. Blank or unknown names give null.
 */
private fun <T : Enum<T>> Map<String, Any?>.enumValue(
    key: String,
    entries: Iterable<T>
): T? {
    val rawValue = settingsValue(key)?.toString()?.trim().orEmpty()
    if (rawValue.isEmpty()) return null
    return entries.firstOrNull { it.name.equals(rawValue, ignoreCase = true) }
}

private fun Map<String, Any?>.settingsIntValue(vararg keys: String): Int? {
    return settingsValue(*keys)?.asIntOrNull()
}

private fun Map<String, Any?>.booleanValue(vararg keys: String): Boolean? {
    return settingsValue(*keys)?.asBooleanOrNull()
}

/**
 * A brushTime code outside 0 to 2, such as 5, is not an error. The lookup falls through to the
 * seconds keys, and 120 there still gives SEC_120.
 */
private fun Map<String, Any?>.brushingDurationValue(): BrushingDurationOption? {
    return when (settingsIntValue("brushTime")) {
        0 -> BrushingDurationOption.SEC_90
        1 -> BrushingDurationOption.SEC_120
        2 -> BrushingDurationOption.SEC_180
        else -> null
    } ?: when (settingsIntValue("brushingDuration", "duration", "brushingDurationSeconds")) {
        90 -> BrushingDurationOption.SEC_90
        120 -> BrushingDurationOption.SEC_120
        180 -> BrushingDurationOption.SEC_180
        else -> null
    }
}

/**
 * The codes here mirror the parsing functions above, so a value sent and then read back maps to
 * the same option.
 */
private fun BrushingDurationOption.toApiValue(): Int = when (this) {
    BrushingDurationOption.SEC_90 -> 0
    BrushingDurationOption.SEC_120 -> 1
    BrushingDurationOption.SEC_180 -> 2
}

private fun Map<String, Any?>.pasteAmountValue(): PasteAmountAgeGroup? {
    return when (settingsIntValue("pasteAmount")) {
        0 -> PasteAmountAgeGroup.AGE_3_6
        1 -> PasteAmountAgeGroup.AGE_6_9
        2 -> PasteAmountAgeGroup.AGE_9_PLUS
        else -> null
    }
}

private fun PasteAmountAgeGroup.toApiValue(): Int = when (this) {
    PasteAmountAgeGroup.AGE_3_6 -> 0
    PasteAmountAgeGroup.AGE_6_9 -> 1
    PasteAmountAgeGroup.AGE_9_PLUS -> 2
}

private fun Map<String, Any?>.cleanModeValue(): CleanMode? {
    return when (settingsIntValue("cleanMode")) {
        0 -> CleanMode.BABY_TEETH
        1 -> CleanMode.MIXED_TEETH
        2 -> CleanMode.PERMANENT_TEETH
        else -> null
    }
}

private fun CleanMode.toApiValue(): Int = when (this) {
    CleanMode.BABY_TEETH -> 0
    CleanMode.MIXED_TEETH -> 1
    CleanMode.PERMANENT_TEETH -> 2
}

private fun Map<String, Any?>.volumeLevelValue(): VolumeLevel? {
    return when (settingsIntValue("volumeLevel")) {
        0 -> VolumeLevel.MUTE
        1 -> VolumeLevel.STANDARD
        2 -> VolumeLevel.HIGH
        else -> null
    }
}

private fun VolumeLevel.toApiValue(): Int = when (this) {
    VolumeLevel.MUTE -> 0
    VolumeLevel.STANDARD -> 1
    VolumeLevel.HIGH -> 2
}

/**
 * Any alias the device reports, such as "english", is stored as its canonical key, so it compares
 * equal to the keys in the pack list.
 */
private fun Map<String, Any?>.voicePackKeyValue(): String? {
    return settingsValue("voicePack", "voicePackKey", "voiceLanguage")
        ?.toString()
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.toCanonicalVoicePackKey()
}

/**
 * List items may be plain strings or maps. Duplicates by normalized key are dropped. With no list,
 * the device's current pack alone is offered, so the picker is not empty.
 */
private fun Map<String, Any?>.toVoicePackOptionList(): List<VoicePackOption> {
    val directPacks = firstListByKeys(
        "voicePacks",
        "voicePackKeys",
        "packs",
        "availableVoicePacks",
        "available",
        "items",
        "list",
        "data"
    ).orEmpty()
        .mapNotNull { item ->
            when (item) {
                is String -> item.toVoicePackOptionOrNull()
                is Map<*, *> -> item.toStringAnyMap().toVoicePackOptionOrNull()
                else -> null
            }
        }
        .distinctBy { it.normalizedKey }
    if (directPacks.isNotEmpty()) return directPacks
    return voicePackKeyValue()?.let { key ->
        listOf(
            VoicePackOption(
                key = key,
                title = key.toVoicePackDisplayTitle()
            )
        )
    }.orEmpty()
}

/**
 * Both the key and title lookups search nested maps too. A blank or missing title falls back to
 * the display name for the key.
 */
private fun Map<String, Any?>.toVoicePackOptionOrNull(): VoicePackOption? {
    val key = firstStringByKeys(
        "key",
        "voicePack",
        "voicePackKey",
        "code",
        "id"
    ) ?: return null
    if (key.isBlank()) return null
    val title = firstStringByKeys("title", "name", "label")
        ?.takeIf { it.isNotBlank() }
        ?: key.toVoicePackDisplayTitle()
    return VoicePackOption(key = key, title = title)
}

private fun String.toVoicePackOptionOrNull(): VoicePackOption? {
    val rawKey = trim()
    if (rawKey.isEmpty()) return null
    return VoicePackOption(key = rawKey, title = rawKey.toVoicePackDisplayTitle())
}

/**
 * Aliases, including the Chinese names, collapse to short keys: "EN_US" becomes "en". Unknown keys
 * are only trimmed and lowercased.
 */
internal fun String.toCanonicalVoicePackKey(): String {
    return when (trim().lowercase()) {
        "zh", "cn", "zhcn", "zh_cn", "mandarin", "putonghua", "chinese", "普通话" -> DefaultVoicePackKey
        "zh_tw", "tw", "zhtw", "taiwanese", "台湾话" -> "zh_tw"
        "en", "enus", "en_us", "english", "英语", "英文" -> "en"
        "ja", "jajp", "ja_jp", "japanese", "日语" -> "ja"
        "ko", "kokr", "ko_kr", "korean", "韩语" -> "ko"
        "ru", "ruru", "ru_ru", "russian", "俄语" -> "ru"
        else -> trim().lowercase()
    }
}

private fun String.toVoicePackDisplayTitle(): String {
    return when (toCanonicalVoicePackKey()) {
        "zh" -> "中文"
        "zh_tw" -> "台湾话"
        "en" -> "英语"
        "ja" -> "日语"
        "ko" -> "韩语"
        "ru" -> "俄语"
        else -> trim()
    }
}

/**
 * A failure marker overrides completion. globalState -1 means failed and 3 means a voice pack
 * switch. The status text prefers failure, then completion, then switching with or without a
 * percentage, then plain progress, then a waiting message.
 */
private fun Map<String, Any?>.toVoicePackSwitchStatus(): VoicePackSwitchStatus {
    val globalState = firstIntByKeys("globalState", "global_state", "stateCode", "statusCode")
    val progress = firstIntByKeys(
        "globalStateProgress",
        "global_state_progress",
        "stateProgress",
        "statusProgress",
        "progress"
    )?.coerceIn(0, 100)
    val rawState = firstStringByKeys(
        "globalStateText",
        "globalStateName",
        "globalState",
        "status",
        "state"
    ).orEmpty().trim().lowercase()
    val isSwitchingVoicePack = globalState == 3 ||
        rawState.contains("switchvoice") ||
        rawState.contains("voicepack") ||
        rawState.contains("切换语音包")
    val isFailed = rawState.contains("fail") ||
        rawState.contains("error") ||
        rawState.contains("失败") ||
        globalState == -1
    val isCompleted = !isFailed && isSuccessfulDeviceOperationState(
        rawState = rawState,
        progress = progress
    )

    return VoicePackSwitchStatus(
        progress = progress,
        statusText = when {
            isFailed -> "语音包切换失败"
            isCompleted -> "语音包切换完成"
            isSwitchingVoicePack && progress != null -> "切换语音包中 ${progress}%"
            isSwitchingVoicePack -> "切换语音包中"
            progress != null -> "语音包切换中 ${progress}%"
            else -> "正在同步语音包切换状态..."
        },
        isCompleted = isCompleted,
        isFailed = isFailed
    )
}

/**
 * Uses the same markers as the voice pack status but builds no text. Here too a failure marker
 * overrides completion.
 */
private fun Map<String, Any?>.toFirmwareUpgradeStatus(): FirmwareUpgradeStatus {
    val globalState = firstIntByKeys("globalState", "global_state", "stateCode", "statusCode")
    val progress = firstIntByKeys(
        "globalStateProgress",
        "global_state_progress",
        "stateProgress",
        "statusProgress",
        "progress"
    )?.coerceIn(0, 100)
    val rawState = firstStringByKeys(
        "globalStateText",
        "globalStateName",
        "globalState",
        "status",
        "state"
    ).orEmpty().trim().lowercase()
    val isFailed = rawState.contains("fail") ||
        rawState.contains("error") ||
        rawState.contains("失败") ||
        globalState == -1
    val isCompleted = !isFailed && isSuccessfulDeviceOperationState(
        rawState = rawState,
        progress = progress
    )

    return FirmwareUpgradeStatus(
        progress = progress,
        isCompleted = isCompleted,
        isFailed = isFailed
    )
}

private fun isSuccessfulDeviceOperationState(
    rawState: String,
    progress: Int?
): Boolean {
    // A progress of 100 counts as done whatever the text says. Otherwise the text must show idle,
    // complete or reboot in Chinese or English, and the words for incomplete are excluded.
    if (progress == 100) return true
    val isSuccessText = rawState.contains("空闲中") ||
        (rawState.contains("完成") && !rawState.contains("未完成")) ||
        rawState.contains("重启中") ||
        rawState.contains("idle") ||
        (rawState.contains("complete") && !rawState.contains("incomplete")) ||
        rawState.contains("reboot")
    return isSuccessText
}

/**
 * Looks first for a task map under the alias keys, then treats the response itself as a task, and
 * finally takes the first list entry that parses.
 */
internal fun Map<String, Any?>.toGoalTaskSnapshotOrNull(): GoalTaskSnapshot? {
    return firstMapByKeys("task", "currentTask", "goal", "target", "data")
        ?.asGoalTaskSnapshotOrNull()
        ?: asGoalTaskSnapshotOrNull()
        ?: firstListByKeys("tasks", "items", "records", "list", "data")
            ?.firstNotNullOfOrNull { item ->
                (item as? Map<*, *>)?.toStringAnyMap()?.asGoalTaskSnapshotOrNull()
            }
}

/**
 * A list with no parsable entries falls through to single-task parsing, so a single-task response
 * still gives a one-item list.
 */
private fun Map<String, Any?>.toGoalTaskSnapshotList(): List<GoalTaskSnapshot> {
    firstListByKeys("tasks", "items", "records", "list", "data")
        ?.mapNotNull { item ->
            (item as? Map<*, *>)?.toStringAnyMap()?.asGoalTaskSnapshotOrNull()
        }
        ?.takeIf { it.isNotEmpty() }
        ?.let { return it }

    return toGoalTaskSnapshotOrNull()?.let { listOf(it) } ?: emptyList()
}

/**
 * If no reward entry parses, the same response is read as tasks and each task becomes a reward
 * record.
 */
private fun Map<String, Any?>.toRewardRecordList(): List<RewardRecord> {
    firstListByKeys("rewards", "items", "records", "list", "data")
        ?.mapNotNull { item ->
            (item as? Map<*, *>)?.toStringAnyMap()?.toRewardRecordOrNull()
        }
        ?.takeIf { it.isNotEmpty() }
        ?.let { return it }

    return toGoalTaskSnapshotList().map { it.toRewardRecord() }
}

/**
 * Without an explicit day count, the number of day results is used. With neither, the map is not a
 * task. Completed days come from an explicit count, else the true entries of a boolean list, else
 * the successful day results.
 */
private fun Map<String, Any?>.asGoalTaskSnapshotOrNull(): GoalTaskSnapshot? {
    val dayResults = toToothbrushTaskDayResults()
    val totalDays = firstIntByKeys(
        "days",
        "totalDays",
        "targetDays",
        "goalDays",
        "durationDays"
    ) ?: dayResults.takeIf { it.isNotEmpty() }?.size ?: return null
    val completedDays = firstIntByKeys(
        "completedDays",
        "finishedDays",
        "progressDays",
        "doneDays",
        "currentDays"
    ) ?: firstBooleanListByKeys(
        "checks",
        "checkIns",
        "dayChecks",
        "records"
    )?.count { it } ?: dayResults.count { it == ToothbrushTaskDayResultSuccess }
    val reward = firstStringByKeys("reward", "rewardName", "prize", "gift").orEmpty()
    val title = firstStringByKeys("title", "taskTitle", "taskName", "name")
        ?.takeIf { it.isNotBlank() }
        ?: "挑战${totalDays}天连续刷牙"
    val rawDate = firstStringByKeys(
        "date",
        "createdAt",
        "updatedAt",
        "completedAt",
        "finishDate",
        "startDate"
    ).orEmpty()
    // "2024-05-01T08:00" would keep only the part before T; a date without T is kept whole.
    val date = rawDate.substringBefore("T")
    val status = goalStatusValue(totalDays, completedDays)
    val redeemed = rewardRedeemedValue()
    return GoalTaskSnapshot(
        title = title,
        reward = reward,
        totalDays = totalDays,
        completedDays = completedDays,
        status = status,
        date = date,
        dayResults = dayResults,
        redeemed = redeemed
    )
}

/**
 * A map with neither reward nor date is read as a task instead. Only records built here carry a
 * taskId, from "taskId" or else "id".
 */
private fun Map<String, Any?>.toRewardRecordOrNull(): RewardRecord? {
    val reward = firstStringByKeys("reward", "rewardName", "prize", "gift", "title", "name")
        .orEmpty()
    val rawDate = firstStringByKeys("date", "createdAt", "updatedAt", "completedAt", "claimedAt")
        .orEmpty()
    val date = rawDate.substringBefore("T")
    val redeemed = rewardRedeemedValue()
    if (reward.isBlank() && date.isBlank()) {
        return asGoalTaskSnapshotOrNull()?.toRewardRecord()
    }
    return RewardRecord(
        title = reward.ifBlank { "奖励已解锁！" },
        date = date,
        redeemed = redeemed,
        taskId = firstLongByKeys("taskId", "id")
    )
}

/**
 * Checked in order: an explicit boolean, then any non-blank claim timestamp, then the known status
 * words. Only if none of these decides does an integer status of 1 count as redeemed; a string "1"
 * also parses as 1.
 */
private fun Map<String, Any?>.rewardRedeemedValue(): Boolean {
    firstBooleanByKeys(
        "redeemed",
        "isRedeemed",
        "claimed",
        "isClaimed",
        "received",
        "isReceived",
        "exchanged",
        "isExchanged",
        "got",
        "isGot"
    )?.let { return it }

    if (!firstStringByKeys(
            "redeemedAt",
            "redeemedTime",
            "claimedAt",
            "claimedTime",
            "receivedAt",
            "receivedTime",
            "exchangedAt",
            "exchangedTime",
            "gotAt",
            "gotTime"
        ).isNullOrBlank()
    ) {
        return true
    }

    firstStringByKeys(
        "rewardStatus",
        "rewardState",
        "claimStatus",
        "claimState",
        "receiveStatus",
        "receiveState",
        "exchangeStatus",
        "exchangeState",
        "status",
        "state"
    )?.trim()?.lowercase()?.takeIf { it.isNotBlank() }?.let { status ->
        when (status) {
            "redeemed",
            "claimed",
            "received",
            "exchanged",
            "got",
            "success",
            "completed",
            "complete",
            "finished",
            "done",
            "已兑换",
            "已领取",
            "已获得",
            "taken" -> return true
            "0",
            "false",
            "unredeemed",
            "notredeemed",
            "unclaimed",
            "notclaimed",
            "todo",
            "未兑换",
            "未领取",
            "pending" -> return false
        }
    }

    return firstIntByKeys(
        "rewardStatus",
        "rewardState",
        "claimStatus",
        "claimState",
        "receiveStatus",
        "receiveState",
        "exchangeStatus",
        "exchangeState"
    ) == 1
}

/**
 * Items may be numbers, numeric strings or maps, and maps are read through their own direct keys.
 * Out-of-range codes are clamped: 5 becomes failed and -1 becomes not started.
 */
private fun Map<String, Any?>.toToothbrushTaskDayResults(): List<Int> {
    return firstListByKeys(
        "dayResults",
        "daysResult",
        "day_results",
        "days_result",
        "dailyResults",
        "daily_results",
        "taskDays",
        "task_days",
        "dayList",
        "day_list",
        "details",
        "results",
        "records"
    ).orEmpty()
        .mapNotNull { item ->
            when (item) {
                is Number -> item.toInt()
                is String -> item.trim().toIntOrNull()
                is Map<*, *> -> item.toStringAnyMap().firstDirectIntByKeys(
                    "status",
                    "result",
                    "dayResult",
                    "day_result",
                    "state"
                )
                else -> null
            }
        }
        .map { it.coerceIn(ToothbrushTaskDayResultNotStarted, ToothbrushTaskDayResultFailed) }
}

/**
 * Reads status keys on the task itself only, so nested objects cannot supply it. A numeric code
 * wins, and unknown codes count as active. Then the status words are tried. Without either, all
 * days completed means completed.
 */
private fun Map<String, Any?>.goalStatusValue(
    totalDays: Int,
    completedDays: Int
): GoalStatus {
    val rawStatus = firstDirectStringByKeys("status", "taskStatus", "state")
        .orEmpty()
        .trim()
        .lowercase()
    val statusCode = firstDirectIntByKeys("status", "taskStatus", "state")
    return when {
        statusCode != null -> when (statusCode) {
            ToothbrushTaskStatusProcessing -> GoalStatus.ACTIVE
            ToothbrushTaskStatusFailed,
            ToothbrushTaskStatusAborted -> GoalStatus.FAILED
            ToothbrushTaskStatusSuccessPendingReward,
            ToothbrushTaskStatusSuccessCompleted -> GoalStatus.COMPLETED
            else -> GoalStatus.ACTIVE
        }
        rawStatus in setOf("completed", "complete", "success", "done", "finished") -> {
            GoalStatus.COMPLETED
        }
        rawStatus in setOf("failed", "fail", "expired", "aborted", "cancelled", "canceled") -> {
            GoalStatus.FAILED
        }
        rawStatus in setOf("active", "running", "ongoing", "pending", "processing") -> {
            GoalStatus.ACTIVE
        }
        completedDays >= totalDays && totalDays > 0 -> GoalStatus.COMPLETED
        else -> GoalStatus.ACTIVE
    }
}

/**
 * Blank strings are skipped in favor of the next key. Numbers become text without a trailing .0:
 * 3.0 gives "3" and 3.5 gives "3.5".
 */
private fun Map<String, Any?>.firstStringByKeys(vararg keys: String): String? {
    return keys.firstNotNullOfOrNull { key ->
        when (val value = findValueByKey(key)) {
            is String -> value.trim().takeIf { it.isNotEmpty() }
            is Number -> value.toNormalizedString()
            is Boolean -> value.toString()
            else -> null
        }
    }
}

/**
 * The direct variant reads only the map's own entries and applies the same conversions as
 * firstStringByKeys.
 */
private fun Map<String, Any?>.firstDirectStringByKeys(vararg keys: String): String? {
    return keys.firstNotNullOfOrNull { key ->
        (entries.firstOrNull { (entryKey, _) ->
            entryKey.normalizeLookupKey() == key.normalizeLookupKey()
        }?.value as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?: when (val value = entries.firstOrNull { (entryKey, _) ->
                entryKey.normalizeLookupKey() == key.normalizeLookupKey()
            }?.value) {
                is Number -> value.toNormalizedString()
                is Boolean -> value.toString()
                else -> null
            }
    }
}

private fun Number.toNormalizedString(): String {
    return when (this) {
        is Byte,
        is Short,
        is Int,
        is Long -> toLong().toString()
        is Float,
        is Double -> {
            val doubleValue = toDouble()
            // NaN and infinite values fail the finite check and keep their default text form.
            if (doubleValue.isFinite() && doubleValue % 1.0 == 0.0) {
                doubleValue.toLong().toString()
            } else {
                doubleValue.toString()
            }
        }
        else -> toString()
    }
}

private fun Map<String, Any?>.firstIntByKeys(vararg keys: String): Int? {
    return keys.firstNotNullOfOrNull { key -> findValueByKey(key)?.asIntOrNull() }
}

private fun Map<String, Any?>.firstLongByKeys(vararg keys: String): Long? {
    return keys.firstNotNullOfOrNull { key -> findValueByKey(key)?.asLongOrNull() }
}

private fun Map<String, Any?>.firstDirectIntByKeys(vararg keys: String): Int? {
    return keys.firstNotNullOfOrNull { key ->
        entries.firstOrNull { (entryKey, _) ->
            entryKey.normalizeLookupKey() == key.normalizeLookupKey()
        }?.value?.asIntOrNull()
    }
}

private fun Map<String, Any?>.firstBooleanByKeys(vararg keys: String): Boolean? {
    return keys.firstNotNullOfOrNull { key -> findValueByKey(key)?.asBooleanOrNull() }
}

private fun Map<String, Any?>.firstMapByKeys(vararg keys: String): Map<String, Any>? {
    return keys.firstNotNullOfOrNull { key ->
        (findValueByKey(key) as? Map<*, *>)?.toStringAnyMap()
    }
}

/**
 * A value under a key that is not iterable is skipped, and the next key is tried. Null elements
 * are removed from the list.
 */
private fun Map<String, Any?>.firstListByKeys(vararg keys: String): List<Any>? {
    return keys.firstNotNullOfOrNull { key ->
        (findValueByKey(key) as? Iterable<*>)?.filterNotNull()
    }
}

private fun Map<String, Any?>.firstBooleanListByKeys(vararg keys: String): List<Boolean>? {
    return firstListByKeys(*keys)
        ?.mapNotNull { it.asBooleanOrNull() }
        ?.takeIf { it.isNotEmpty() }
}

/**
 * Entries with non-string keys or null values are dropped, which is why the result type has
 * non-null values.
 */
private fun Map<*, *>.toStringAnyMap(): Map<String, Any> {
    return entries.mapNotNull { (key, value) ->
        (key as? String)?.let { it to (value ?: return@mapNotNull null) }
    }.toMap()
}

/**
 * Keeps the current selection if that day is still in the list, else picks today, else the latest
 * date. The ISO date strings sort like dates. An empty list gives null.
 */
internal fun selectDefaultReportDate(
    records: List<ToothbrushReportItem>,
    currentSelectedDate: String?
): String? {
    return when {
        records.any { it.date == currentSelectedDate } -> currentSelectedDate
        records.any { it.date == LocalDate.now().toString() } -> LocalDate.now().toString()
        else -> records.maxByOrNull { it.date }?.date
    }
}

/**
 * When today falls in the range, any list entry for today is replaced by the separate today
 * record. Otherwise the list is returned unchanged.
 */
private fun List<ToothbrushReportItem>.normalizedWithTodayRecord(
    todayRecord: ToothbrushReportItem?,
    timeRange: ReportQueryTimeRange
): List<ToothbrushReportItem> {
    val currentTodayRecord = todayRecord ?: return this
    return if (timeRange.includes(currentTodayRecord.date)) {
        filterNot { it.date == currentTodayRecord.date } + currentTodayRecord
    } else {
        this
    }
}

/**
 * An unparsable label returns the list unchanged. Records whose dates do not parse are dropped
 * when filtering.
 */
internal fun List<ToothbrushReportItem>.filterByMonthLabel(monthLabel: String): List<ToothbrushReportItem> {
    val targetMonth = monthLabel.toReportYearMonthOrNull() ?: return this
    return filter { item ->
        runCatching { LocalDate.parse(item.date) }.getOrNull()?.let(YearMonth::from) == targetMonth
    }
}

/**
 * Both ends count as inside the range, and an unparsable date is outside.
 */
private fun ReportQueryTimeRange.includes(date: String): Boolean {
    val targetDate = runCatching { LocalDate.parse(date) }.getOrNull() ?: return false
    return !targetDate.isBefore(startDate) && !targetDate.isAfter(endDate)
}

/**
 * A week runs Monday to Sunday around the base day, so a Wednesday starts two days earlier. A
 * month label is parsed with day 1 appended; if that fails the current month is used. The end is
 * one day before the next month begins.
 */
internal fun ReportPeriod.toQueryTimeRange(
    selectedMonthLabel: String,
    selectedReportDate: String?
): ReportQueryTimeRange {
    val today = LocalDate.now()
    return when (this) {
        ReportPeriod.WEEK -> {
            val baseDate = selectedReportDate
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                ?: today
            val startDate = baseDate.minusDays((baseDate.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())
            ReportQueryTimeRange(startDate = startDate, endDate = startDate.plusDays(6))
        }
        ReportPeriod.MONTH -> {
            val monthStart = runCatching {
                LocalDate.parse("${selectedMonthLabel}1日", DateTimeFormatter.ofPattern("yyyy年M月d日"))
            }.getOrElse {
                today.withDayOfMonth(1)
            }.withDayOfMonth(1)
            ReportQueryTimeRange(
                startDate = monthStart,
                endDate = monthStart.plusMonths(1).minusDays(1)
            )
        }
    }
}

/**
 * Builds the same year-month label format that toQueryTimeRange and toReportYearMonthOrNull parse.
 */
internal fun currentReportMonthLabel(zoneId: ZoneId = ZoneId.systemDefault()): String {
    val today = LocalDate.now(zoneId)
    return "${today.year}年${today.monthValue}月"
}

private fun String.toReportYearMonthOrNull(): YearMonth? {
    // find matches anywhere in the trimmed text. A month of 13 passes the regex but makes
    // YearMonth.of throw, which yields null.
    val match = Regex("""(\d{4})年(\d{1,2})月""").find(trim()) ?: return null
    val year = match.groupValues[1].toIntOrNull() ?: return null
    val month = match.groupValues[2].toIntOrNull() ?: return null
    return runCatching { YearMonth.of(year, month) }.getOrNull()
}
