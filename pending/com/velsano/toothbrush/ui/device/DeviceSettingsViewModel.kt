package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.data.provisioning.FirmwareCheckResponse
import com.velsano.toothbrush.data.provisioning.FirmwareUpgradeResponse
import com.velsano.toothbrush.data.provisioning.ToothbrushReportItem
import com.velsano.toothbrush.data.provisioning.ToothbrushReportsData
import kotlin.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Every dependency defaults to null, so the class can be built with no arguments and any request a
 * caller does not pass stays null.
 */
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

    // Only this class writes the state; observers get the read-only StateFlow view of the same
    // value.
    private val _uiState = MutableStateFlow(DeviceSettingsUiState())
    val uiState: StateFlow<DeviceSettingsUiState> = _uiState.asStateFlow()

    // An empty or blank id means no device is selected; hasCurrentDevice and isCurrentDevice both
    // depend on that.
    private var currentDeviceId: String = ""
    private var countdownJob: Job? = null
    private var firmwareUpgradeJob: Job? = null
    private var voicePackPollingJob: Job? = null
    private var hasLoadedCurrentGoal: Boolean = false
    // Paging counters start at 1, not 0, for goal history, reward records and sharing friends.
    private var nextGoalHistoryPage: Int = 1
    private var nextRewardRecordsPage: Int = 1
    private var nextSharingFriendsPage: Int = 1
    private var weekSelectedReportDate: String? = null
    private var monthSelectedReportDate: String? = null
    private var hasUserSelectedReportMonth: Boolean = false
    private var weekToothbrushReportsLoaded: Boolean = false
    private var monthToothbrushReportsLoaded: Boolean = false
    private var weekToothbrushReportRecords: List<ToothbrushReportItem> = emptyList()
    private var monthToothbrushReportRecords: List<ToothbrushReportItem> = emptyList()
    private var toothbrushReportRequestVersion: Long = 0L
    private var settingsMutationVersion: Long = 0L
    private var pasteModeMutationVersion: Long = 0L

    // Serializes settings mutations sent to the device
    private val settingsMutationMutex = Mutex()
    private var confirmedSettingsState: DeviceSettingsUiState = DeviceSettingsUiState()

    // A null or blank argument never matches, even while currentDeviceId is still its initial
    // empty string. Without the blank check, isCurrentDevice("") would return true before any
    // device is set.
    fun isCurrentDevice(deviceId: String?): Boolean {
        return !deviceId.isNullOrBlank() && currentDeviceId == deviceId
    }

    // Whitespace-only ids count as no device, the same as the empty initial value.
    fun hasCurrentDevice(): Boolean {
        return currentDeviceId.isNotBlank()
    }
}
