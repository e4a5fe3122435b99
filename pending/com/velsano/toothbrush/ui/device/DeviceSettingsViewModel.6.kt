package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.data.provisioning.FirmwareCheckResponse
import com.velsano.toothbrush.data.provisioning.FirmwareUpgradeResponse

data class DeviceSettingsUiState(
    val toothbrushStrategyLevel: Int = 1,
) {
    /**
     * Returns a copy and leaves this state untouched. The default level of 1 already satisfies the
     * range.
     */
    fun sanitized(): DeviceSettingsUiState {
        // Out-of-range levels are clamped rather than rejected, so 0 becomes 1 and 5 becomes 3. A
        // level already in 1..3 is kept.
        val normalizedLevel = toothbrushStrategyLevel.coerceIn(1, 3)
        return copy(toothbrushStrategyLevel = normalizedLevel)
    }
}

/**
 * Every request function defaults to null, so a view model built only with the repository sends
 * all task, reward and firmware calls there.
 */
class DeviceSettingsViewModel(
    private val deviceRepository: DeviceRepository?,
    private val onLogoutCleared: (String, String) -> Unit,
    private val fetchDeviceState: suspend (String) -> Result<DeviceSettingsUiState>,
    private val applyToothbrushStrategy: suspend (String, Int) -> Result<DeviceSettingsUiState>,
    private val updateDeviceName: (suspend (String?, String, String) -> Result<UserDevice>)? = null,
    private val deleteDeviceRequest: (suspend (String?, String) -> Result<Unit>)? = null,
    private val loadHouseDevices: (suspend (String?) -> Result<List<UserDevice>>)? = null,
    private val loadHouseholds: (suspend () -> Result<List<com.velsano.toothbrush.data.provisioning.HouseholdSummary>>)? = null,
    private val getCurrentToothbrushTaskRequest: (suspend (String) -> Result<Map<String, Any?>?>)? = null,
    private val getToothbrushTaskHistoryRequest: (suspend (String, Int?, Int?) -> Result<Map<String, Any?>?>)? = null,
    private val getToothbrushRewardRecordsRequest: (suspend (String, Int?, Int?) -> Result<Map<String, Any?>?>)? = null,
    private val checkFirmwareUpgradeRequest: (suspend (String) -> Result<FirmwareCheckResponse?>)? = null,
    private val startFirmwareUpgradeRequest: (suspend (String) -> Result<FirmwareUpgradeResponse>)? = null,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val shouldWarnUnstableFirmware: () -> Boolean = { true },
) : ViewModel() {
    // Request helpers for toothbrush tasks, reward records and firmware upgrade status
    // or start: each uses the injected request function when one is set, otherwise the
    // device repository, and fails when neither is available.
    private suspend fun requestGetCurrentToothbrushTask(dsn: String): Result<Map<String, Any?>?> {
        // When set, the injected function's Result is returned as is, even if it is a failure. The
        // repository is never tried after it.
        getCurrentToothbrushTaskRequest?.let { return it(dsn) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.getCurrentToothbrushTask(dsn)
    }

    // Paging defaults to page 1 with 50 entries. A null page or size passed by a caller is
    // forwarded unchanged to whichever source handles the request.
    private suspend fun requestGetToothbrushTaskHistory(
        dsn: String,
        page: Int? = 1,
        pageSize: Int? = 50,
    ): Result<Map<String, Any?>?> {
        getToothbrushTaskHistoryRequest?.let { return it(dsn, page, pageSize) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.getToothbrushTaskHistory(dsn, page, pageSize)
    }

    private suspend fun requestGetToothbrushRewardRecords(
        dsn: String,
        page: Int? = 1,
        pageSize: Int? = 50,
    ): Result<Map<String, Any?>?> {
        getToothbrushRewardRecordsRequest?.let { return it(dsn, page, pageSize) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.getToothbrushRewardRecords(dsn, page, pageSize)
    }

    private suspend fun requestCheckFirmwareUpgrade(dsn: String): Result<FirmwareCheckResponse?> {
        checkFirmwareUpgradeRequest?.let { return it(dsn) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.checkFirmwareUpgrade(dsn)
    }

    private suspend fun requestStartFirmwareUpgrade(dsn: String): Result<FirmwareUpgradeResponse> {
        startFirmwareUpgradeRequest?.let { return it(dsn) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.startFirmwareUpgrade(dsn)
    }
}
