/*
 * Keeps the paired-device list and dialog state in one StateFlow, and every change replaces the
 * whole DeviceUiState through copy. Each network call goes through a request helper that uses the
 * injected lambda if there is one, falls back to DeviceRepository, and otherwise returns a
 * failure. A load fetches the list, publishes it with telemetry carried over from the previous
 * list, then fetches per-device info concurrently and merges it in. deviceLoadVersion makes older
 * loads drop their results once a newer load or clearState has run. Rename updates the list before
 * the request and rolls back on failure, while delete changes the list only after success.
 */
package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.data.provisioning.DeviceListResponse
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.data.provisioning.DeviceInfo
import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Every dependency is optional. When neither the lambda nor the repository is given for a call,
 * that call yields an IllegalStateException failure.
 */
class DeviceViewModel(
    private val deviceRepository: DeviceRepository? = null,
    private val getDevicesRequest: (suspend () -> Result<DeviceListResponse>)? = null,
    private val getDeviceInfoRequest: (suspend (String) -> Result<Map<String, Any>>)? = null,
    private val updateDeviceDisplayNameRequest: (suspend (String, String) -> Result<Unit>)? = null,
    private val deleteDeviceRequest: (suspend (String) -> Result<Unit>)? = null
) : ViewModel() {

    /**
     * Incremented by clearState and by each loadDevicesOnce. A load writes its results only while
     * its captured value still equals this, so a response that arrives after a newer load or a
     * clear is ignored.
     */
    private var deviceLoadVersion = 0L

    private val _uiState = MutableStateFlow(DeviceUiState())
    val uiState: StateFlow<DeviceUiState> = _uiState.asStateFlow()

    /**
     * 拉取已绑定设备列表，并在成功后异步补充设备信息快照。
     */
    fun loadDevices(force: Boolean = false, showFailureToast: Boolean = true) {
        // With no source for the list, the call returns before setting any loading flag.
        if (deviceRepository == null && getDevicesRequest == null) return
        val state = _uiState.value
        // Skips when a load is running, or when a list is already loaded and force is false. A
        // failed load resets hasLoadedDevices, so the next plain call retries.
        if (state.isLoadingDevices || (!force && state.hasLoadedDevices)) return

        // The flag is set before launching, so a second call made before the coroutine runs sees
        // it and returns.
        _uiState.value = state.copy(isLoadingDevices = true)
        viewModelScope.launch {
            loadDevicesOnce(showFailureToast)
        }
    }

    fun clearState() {
        // Bumping the version before resetting makes an in-flight load discard its response
        // instead of writing into the fresh state.
        deviceLoadVersion += 1L
        _uiState.value = DeviceUiState()
    }

    fun consumeToastMessage() {
        _uiState.value = _uiState.value.copy(
            toastMessage = null
        )
    }

    /**
     * 打开设备重命名弹窗，并把当前展示名回填到输入框。
     */
    fun showRenameDialog(device: PairedDevice) {
        // The prefill is cut to MaxDeviceRenameLength, so a 25-character name shows only its first
        // 20 characters.
        _uiState.value = _uiState.value.copy(
            showRenameDialog = true,
            renameTargetDeviceId = device.id,
            renameText = device.name.take(MaxDeviceRenameLength)
        )
    }

    /**
     * renameText is left as is; the next showRenameDialog overwrites it.
     */
    fun dismissRenameDialog() {
        _uiState.value = _uiState.value.copy(
            showRenameDialog = false,
            renameTargetDeviceId = null
        )
    }

    fun updateRenameText(text: String) {
        _uiState.value = _uiState.value.copy(
            renameText = text.normalizeDeviceRenameInput(
                MaxDeviceRenameLength
            )
        )
    }

    /**
     * 乐观更新设备展示名，并在后台提交修改，失败时恢复原名称。
     */
    fun confirmRename() {
        val state = _uiState.value
        val targetId = state.renameTargetDeviceId
        // Trimmed before every check, so "  abc " is validated, compared and saved as "abc".
        val newName = state.renameText.trim()

        if (targetId.isNullOrBlank()) {
            _uiState.value = state.copy(
                toastMessage = "设备信息缺失",
                showRenameDialog = false,
                renameTargetDeviceId = null
            )
            return
        }

        // A blank name keeps the dialog open so the user can type again.
        if (newName.isBlank()) {
            _uiState.value = state.copy(toastMessage = "请输入设备名称")
            return
        }

        // The target can vanish while the dialog is open, through a reload or removal, and that
        // case is handled like a missing ID.
        val originalDevice = state.devices.find { it.id == targetId }
            ?: run {
                _uiState.value = state.copy(
                    toastMessage = "设备信息缺失",
                    showRenameDialog = false,
                    renameTargetDeviceId = null
                )
                return
            }

        // An unchanged name closes the dialog without a request or a toast.
        if (originalDevice.name == newName) {
            _uiState.value = state.copy(
                showRenameDialog = false,
                renameTargetDeviceId = null
            )
            return
        }
        // An invalid name keeps the dialog open and only sets the toast.
        if (!newName.isValidDeviceRename()) {
            _uiState.value = state.copy(toastMessage = "设备名称仅支持中文、字母、数字和空格")
            return
        }

        // The list shows the new name before the server answers.
        val updatedDevices = state.devices.map {
            if (it.id == targetId) it.copy(name = newName) else it
        }
        _uiState.value = state.copy(
            devices = updatedDevices,
            showRenameDialog = false,
            renameTargetDeviceId = null,
            renameText = newName
        )

        viewModelScope.launch {
            requestUpdateDeviceDisplayName(targetId, newName)
                .onFailure { error ->
                    val latest = _uiState.value
                    // The rollback maps over the latest state rather than the captured one, so
                    // changes made since then are kept. Only the target's name returns to its
                    // pre-edit value, and if the device is gone by then nothing changes.
                    val reverted = latest.devices.map {
                        if (it.id == targetId) it.copy(name = originalDevice.name) else it
                    }
                    _uiState.value = latest.copy(
                        devices = reverted,
                        toastMessage = toastMessage(error, "设备重命名失败")
                    )
                }
        }
    }

    fun showDeleteDialog(device: PairedDevice) {
        // isDeletingDevice is cleared here too, so a newly opened dialog never starts in the busy
        // state.
        _uiState.value = _uiState.value.copy(
            showDeleteDialog = true,
            deleteTargetDeviceId = device.id,
            isDeletingDevice = false
        )
    }

    fun dismissDeleteDialog() {
        _uiState.value = _uiState.value.copy(
            showDeleteDialog = false,
            deleteTargetDeviceId = null,
            isDeletingDevice = false
        )
    }

    fun confirmDeleteDevice() {
        val state = _uiState.value
        val targetId = state.deleteTargetDeviceId
        if (targetId.isNullOrBlank()) {
            _uiState.value = state.copy(
                toastMessage = "设备信息缺失",
                showDeleteDialog = false,
                deleteTargetDeviceId = null,
                isDeletingDevice = false
            )
            return
        }

        // The dialog stays open with isDeletingDevice set until the request finishes. The list changes
        // only on success.
        _uiState.value = state.copy(isDeletingDevice = true)
        viewModelScope.launch {
            requestDeleteDevice(targetId)
                .onSuccess {
                    val latest = _uiState.value
                    // Filters the latest list rather than the captured state, so a reload that
                    // finished during the request is not overwritten.
                    _uiState.value = latest.copy(
                        devices = latest.devices.filterNot { it.id == targetId },
                        toastMessage = "设备已删除",
                        showDeleteDialog = false,
                        deleteTargetDeviceId = null,
                        isDeletingDevice = false
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        toastMessage = toastMessage(error, "删除设备失败"),
                        showDeleteDialog = false,
                        deleteTargetDeviceId = null,
                        isDeletingDevice = false
                    )
                }
        }
    }

    /**
     * 轮询设备列表直到目标设备出现在列表中为止。
     */
    suspend fun loadDevicesUntilDeviceVisible(
        targetDeviceDid: String,
        maxAttempts: Int = 4,
        retryDelayMs: Long = 1500L
    ): Boolean {
        // A blank target falls back to an ordinary forced load, which is skipped if a load is
        // already running, and reports false.
        if (targetDeviceDid.isBlank()) {
            loadDevices(force = true, showFailureToast = true)
            return false
        }

        // With the defaults there are up to 4 fetches and 3 waits of 1500 ms, about 4.5 s of
        // waiting. Only the last attempt may show a failure toast, and there is no wait after it.
        repeat(maxAttempts) { attempt ->
            loadDevicesOnce(showFailureToast = attempt == maxAttempts - 1)
            // hasDevice reads the current state, which may come from another load as well as from
            // this attempt.
            if (hasDevice(targetDeviceDid)) {
                return true
            }
            if (attempt < maxAttempts - 1) {
                delay(retryDelayMs)
            }
        }

        return false
    }

    /**
     * 轮询设备列表直到目标设备从列表中消失为止。
     */
    suspend fun loadDevicesUntilDeviceAbsent(
        targetDeviceDid: String,
        maxAttempts: Int = 4,
        retryDelayMs: Long = 1500L
    ): Boolean {
        if (targetDeviceDid.isBlank()) {
            loadDevices(force = true, showFailureToast = true)
            return false
        }

        repeat(maxAttempts) { attempt ->
            loadDevicesOnce(showFailureToast = attempt == maxAttempts - 1)
            // A failed fetch leaves the list unchanged, so a device still listed locally keeps the
            // loop polling.
            if (!hasDevice(targetDeviceDid)) {
                return true
            }
            if (attempt < maxAttempts - 1) {
                delay(retryDelayMs)
            }
        }

        return false
    }

    /**
     * Removes the device locally only, with no request. A later load brings it back if the server
     * still lists it.
     */
    fun removeDevice(deviceId: String) {
        val state = _uiState.value
        _uiState.value = state.copy(
            devices = state.devices.filterNot { it.id == deviceId }
        )
    }

    fun findDevice(deviceId: String): PairedDevice? {
        // A blank ID returns null without scanning the list.
        if (deviceId.isBlank()) return null
        return _uiState.value.devices.firstOrNull { it.id == deviceId }
    }

    /**
     * 按设备 ID 查找设备，若本地缺失则轮询刷新设备列表直到其出现。
     */
    suspend fun loadDeviceById(
        deviceId: String,
        maxAttempts: Int = 2,
        retryDelayMs: Long = 500L
    ): PairedDevice? {
        // A device that is already cached is returned with no network call.
        findDevice(deviceId)?.let { return it }

        // With the defaults this makes at most two fetches with one 500 ms wait between them.
        if (!loadDevicesUntilDeviceVisible(
                targetDeviceDid = deviceId,
                maxAttempts = maxAttempts,
                retryDelayMs = retryDelayMs
            )
        ) {
            return null
        }

        // loadDevicesOnce returns only after its info step, so a device found here already carries
        // merged info whenever that step was applied.
        return findDevice(deviceId)
    }

    /**
     * 请求设备列表，过滤空 ID 与重复设备并合并已有数据，再补充设备信息。
     */
    private suspend fun loadDevicesOnce(showFailureToast: Boolean) {
        deviceLoadVersion += 1L
        // Captured so it can be compared after each suspension point below.
        val requestVersion = deviceLoadVersion
        requestGetDevices()
            .onSuccess { response ->
                if (requestVersion != deviceLoadVersion) return@onSuccess
                val latest = _uiState.value
                // Previous entries keyed by ID let ownership and telemetry carry over into the
                // fresh list through toPairedDevice.
                val previousById = latest.devices.associateBy { it.id }
                // Blank IDs are dropped and the first entry per ID wins: a response of A, blank,
                // A, B becomes A, B.
                val mergedDevices = response.devices
                    .filter { device -> device.did.isNotBlank() }
                    .distinctBy { device -> device.did }
                    .map { device ->
                        val previous = previousById[device.did]
                        device.toPairedDevice(previous)
                    }
                // The list is published before the info requests, so it shows at once with the
                // carried-over battery and brush-head values.
                _uiState.value = _uiState.value.copy(
                    devices = mergedDevices,
                    isLoadingDevices = false,
                    hasLoadedDevices = true
                )
                val enrichedDevices = enrichDevicesWithInfo(devices = mergedDevices)
                // The version is checked again because enrichment suspended, and a newer load or
                // clearState may have run meanwhile.
                if (requestVersion != deviceLoadVersion) return@onSuccess
                val finalState = _uiState.value
                // If the IDs or their order changed during enrichment, for example through a
                // deletion, the info is discarded rather than merged into a different list.
                if (finalState.devices.map { it.id } != mergedDevices.map { it.id }) return@onSuccess
                val enrichedById = enrichedDevices.associateBy { it.id }
                // Only telemetry fields are copied onto the current entries, so a name changed by
                // an optimistic rename during enrichment survives.
                val mergedTelemetryDevices = finalState.devices.map { device ->
                    enrichedById[device.id]?.let { device.mergeTelemetryFrom(it) } ?: device
                }
                _uiState.value = finalState.copy(devices = mergedTelemetryDevices)
            }
            .onFailure { error ->
                if (requestVersion == deviceLoadVersion) {
                    // hasLoadedDevices is reset so the next non-forced load retries, and the
                    // existing list stays on screen. When the toast is suppressed, any earlier
                    // toast is kept.
                    _uiState.value = _uiState.value.copy(
                        isLoadingDevices = false,
                        hasLoadedDevices = false,
                        toastMessage = if (showFailureToast) {
                            toastMessage(error, "加载设备列表失败")
                        } else {
                            _uiState.value.toastMessage
                        }
                    )
                }
            }
    }

    /**
     * 并发请求每台设备的信息并合并快照字段，单台请求失败时保留原数据。
     */
    private suspend fun enrichDevicesWithInfo(devices: List<PairedDevice>): List<PairedDevice> {
        if (devices.isEmpty()) return devices
        if (deviceRepository == null && getDeviceInfoRequest == null) return devices
        // One info request runs per device at the same time, and awaitAll returns the results in
        // input order. A failed result leaves that device unchanged.
        return coroutineScope {
            devices.map { device ->
                async {
                    requestGetDeviceInfo(device.id)
                        .getOrNull()
                        ?.let { payload ->
                            device.merge(payload.toDeviceInfoSnapshot(baseDevice = device))
                        }
                        ?: device
                }
            }.awaitAll()
        }
    }

    private suspend fun requestGetDeviceInfo(did: String): Result<Map<String, Any>> {
        // The injected lambda returns a non-null Result, so the repository is used only when no
        // lambda was given.
        return getDeviceInfoRequest?.invoke(did)
            ?: deviceRepository?.getDeviceInfo(did)
            ?: Result.failure(IllegalStateException("设备仓库未初始化"))
    }

    private suspend fun requestGetDevices(): Result<DeviceListResponse> {
        return getDevicesRequest?.invoke()
            ?: deviceRepository?.getDevices(type = ToothbrushDeviceType)
            ?: Result.failure(IllegalStateException("设备仓库未初始化"))
    }

    private fun hasDevice(deviceDid: String): Boolean {
        return _uiState.value.devices.any { it.id == deviceDid }
    }

    private suspend fun requestUpdateDeviceDisplayName(did: String, displayName: String): Result<Unit> {
        return updateDeviceDisplayNameRequest?.invoke(did, displayName)
            ?: deviceRepository?.updateDeviceDisplayName(did = did, displayName = displayName)
            ?: Result.failure(IllegalStateException("设备仓库未初始化"))
    }

    private suspend fun requestDeleteDevice(did: String): Result<Unit> {
        return deleteDeviceRequest?.invoke(did)
            ?: deviceRepository?.deleteDevice(did)
            ?: Result.failure(IllegalStateException("设备仓库未初始化"))
    }
}

/**
 * Builds the display name from the server name, then the product name, then the model, then a
 * fixed default label. For example, a blank name, no product name and model "X1" give name "X1"
 * and type "X1". Battery and brush-head values come only from the previous entry; a new device
 * starts at 0, 0 and 90 until enrichment fills them in. isOwner falls back to the previous value
 * and then to true, and a null share list becomes empty.
 */
private fun DeviceInfo.toPairedDevice(existing: PairedDevice? = null): PairedDevice {
    val productName = product?.name?.takeIf { it.isNotBlank() }
    val productModel = product?.model?.takeIf { it.isNotBlank() }
    val normalizedDisplayName = displayName.ifBlank { productName ?: productModel ?: "智能牙刷" }
    return PairedDevice(
        id = did,
        name = normalizedDisplayName,
        type = productName ?: productModel ?: normalizedDisplayName,
        imageType = if (product?.type == ToothbrushDeviceType) "toothbrush" else "product",
        isOwner = isOwner ?: existing?.isOwner ?: true,
        shareUserIds = shareUserIds ?: emptyList(),
        isOnline = isOnline,
        batteryPercent = existing?.batteryPercent ?: 0,
        brushHeadUsedDays = existing?.brushHeadUsedDays ?: 0,
        brushHeadTotalDays = existing?.brushHeadTotalDays ?: DefaultBrushHeadTotalDays
    )
}

/**
 * A null snapshot field keeps the device's current value.
 */
private fun PairedDevice.merge(status: DeviceInfoSnapshot): PairedDevice {
    return copy(
        isOnline = status.isOnline ?: isOnline,
        batteryPercent = status.batteryPercent ?: batteryPercent,
        brushHeadUsedDays = status.brushHeadUsedDays ?: brushHeadUsedDays,
        brushHeadTotalDays = status.brushHeadTotalDays ?: brushHeadTotalDays
    )
}

/**
 * Copies only the four telemetry fields. The name, ownership and sharing data stay from the
 * receiver.
 */
private fun PairedDevice.mergeTelemetryFrom(device: PairedDevice): PairedDevice {
    return copy(
        isOnline = device.isOnline,
        batteryPercent = device.batteryPercent,
        brushHeadUsedDays = device.brushHeadUsedDays,
        brushHeadTotalDays = device.brushHeadTotalDays
    )
}

private fun Map<String, Any>.toDeviceInfoSnapshot(
    baseDevice: PairedDevice
): DeviceInfoSnapshot {
    // Each alias list is tried in order anywhere in the nested payload, and negative numbers are
    // raised to 0.
    val totalDays = findIntValue(
        "brushHeadTotalDays",
        "brush_head_total_days",
        "headTotalDays",
        "totalDays",
        "lifeDays",
        "lifeday",
        "headLifeDays"
    )?.coerceAtLeast(0)
    val usedDays = findIntValue(
        "brushHeadUsedDays",
        "brush_head_used_days",
        "headUsedDays",
        "usedDays",
        "used_day",
        "consumeDays",
        "consumedDays"
    )?.coerceAtLeast(0)
    val remainingDays = findIntValue(
        "brushHeadRemainingDays",
        "brush_head_remaining_days",
        "headRemainingDays",
        "remainingDays",
        "remainDays",
        "restDays",
        "leftDays",
    )?.coerceAtLeast(0)
    // With no total but used 30 and remaining 60, the total becomes 90. With neither value, the
    // device's current total is kept.
    val resolvedTotalDays = when {
        totalDays != null -> totalDays
        usedDays != null && remainingDays != null -> usedDays + remainingDays
        else -> baseDevice.brushHeadTotalDays
    }
    // Used days are capped at the total, so used 100 with total 90 gives 90. When only remaining
    // days are given, total 90 minus remaining 20 gives 70, and remaining 120 gives 0.
    val resolvedUsedDays = when {
        usedDays != null -> usedDays.coerceAtMost(resolvedTotalDays)
        remainingDays != null -> (resolvedTotalDays - remainingDays).coerceAtLeast(0)
        else -> baseDevice.brushHeadUsedDays
    }
    // The battery value is clamped to 0 to 100, so 150 becomes 100.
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
    // Any battery value, or any of these extra keys with an integer value, counts as telemetry.
    val hasMeaningfulDeviceTelemetry = batteryPercent != null ||
        findIntValue(
            "batteryStatus",
            "battery_status",
            "brushHeadUsageDays",
            "brushHeadUsedDays",
            "brush_head_used_days",
            "brushHeadRemainingDays",
            "brush_head_remaining_days"
        ) != null
    // An explicit online flag wins. Otherwise telemetry implies online, and with neither the
    // result is null, so merge keeps the current isOnline.
    val inferredOnline = findBooleanValue(
        "isOnline",
        "is_online",
        "online",
        "connected",
        "isConnected"
    ) ?: if (hasMeaningfulDeviceTelemetry) true else null
    return DeviceInfoSnapshot(
        isOnline = inferredOnline,
        batteryPercent = batteryPercent,
        brushHeadUsedDays = resolvedUsedDays,
        brushHeadTotalDays = resolvedTotalDays
    )
}

/**
 * Keys are tried in argument order. A key found with a value that is not an integer falls through
 * to the next key.
 */
private fun Map<String, Any>.findIntValue(vararg keys: String): Int? {
    for (key in keys) {
        findValueByKey(key).asIntOrNull()?.let { return it }
    }
    return null
}

private fun Map<String, Any>.findBooleanValue(vararg keys: String): Boolean? {
    for (key in keys) {
        findValueByKey(key).asBooleanOrNull()?.let { return it }
    }
    return null
}

/**
 * Keys are compared after normalizing, so "brush_head_used_days" and "brushHeadUsedDays" both
 * match "brushheaduseddays".
 */
private fun Map<String, Any>.findValueByKey(targetKey: String): Any? {
    val normalizedTarget = targetKey.normalizeLookupKey()

    // Depth-first search through nested maps and lists for the first non-null match.
    fun search(node: Any?): Any? {
        when (node) {
            is Map<*, *> -> {
                for ((rawKey, value) in node) {
                    val key = rawKey?.toString() ?: continue
                    // A matching key returns its value even if that value is a map. A non-matching
                    // entry is searched into depth first, so a nested match in an earlier entry
                    // beats a top-level match in a later one. A matching key with a null value is
                    // passed over.
                    val match = if (key.normalizeLookupKey() == normalizedTarget) value else search(value)
                    if (match != null) {
                        return match
                    }
                }
            }
            is Iterable<*> -> {
                for (value in node) {
                    search(value)?.let { return it }
                }
            }
        }
        return null
    }

    return search(this)
}

private fun String.normalizeLookupKey(): String {
    // Keeps only letters and digits and lowercases them, so "Battery_Level" becomes
    // "batterylevel".
    return filter { it.isLetterOrDigit() }.lowercase()
}

private fun Any?.asBooleanOrNull(): Boolean? {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (trim().lowercase()) {
            "true", "1", "online", "connected" -> true
            "false", "0", "offline", "disconnected" -> false
            else -> null
        }
        else -> null
    }
}

private fun Any?.asIntOrNull(): Int? {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull()
        else -> null
    }
}

/**
 * Sent as the type filter in the list request and compared with product.type to choose the image.
 */
private const val ToothbrushDeviceType = 2
/**
 * The brush-head total for a device that has no previous entry.
 */
private const val DefaultBrushHeadTotalDays = 90
private const val MaxDeviceRenameLength = 20
