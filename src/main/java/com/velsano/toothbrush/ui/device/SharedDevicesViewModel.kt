/*
 * Loads the user's owned devices and the devices shared with them, and exposes both to a two-tab
 * screen through one StateFlow of SharedDevicesUiState. loadSharedDevices fetches both lists in
 * parallel and builds a fresh state. loadMoreAcceptedDevices then appends further pages of
 * accepted devices, using a private page counter that only those two methods and clearState
 * change. Each request goes to an injected lambda if one was given, otherwise to the repository,
 * otherwise it fails. The file-level extensions decide whether more pages remain and map
 * DeviceInfo records into the two display models.
 */
package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.data.provisioning.DeviceInfo
import com.velsano.toothbrush.data.provisioning.DeviceListResponse
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SharedDevicesViewModel(
    private val deviceRepository: DeviceRepository? = null,
    private val getDevicesRequest: (suspend () -> Result<DeviceListResponse>)? = null,
    private val getSharedDevicesRequest: (suspend (page: Int, pageSize: Int) -> Result<DeviceListResponse>)? = null
) : ViewModel() {

    private val _uiState = MutableStateFlow(SharedDevicesUiState())
    val uiState: StateFlow<SharedDevicesUiState> = _uiState.asStateFlow()
    /**
     * The page loadMoreAcceptedDevices will request next. When no pages remain it stays on the
     * last requested page, and acceptedHasMore being false then stops further loading.
     */
    private var nextAcceptedDevicesPage: Int = ACCEPTED_DEVICES_START_PAGE

    fun loadSharedDevices(force: Boolean = false) {
        val currentState = _uiState.value
        // Without force, a call is ignored while either load is running or once data has loaded.
        // force skips every check, even during a running load, and whichever load finishes last
        // sets the state.
        if (!force && (currentState.isLoading || currentState.isAcceptedLoadingMore || currentState.hasLoaded)) {
            return
        }

        // Clears any earlier toast, so only a message from this load can be shown.
        _uiState.value = currentState.copy(
            isLoading = true,
            toastMessage = null
        )

        viewModelScope.launch {
            // Both requests run at the same time. Failures come back as Result values rather than
            // thrown exceptions, so one failing request does not cancel the other.
            val ownedDevicesDeferred = async { requestGetDevices() }
            val acceptedDevicesDeferred = async { requestGetSharedDevices(page = ACCEPTED_DEVICES_START_PAGE, pageSize = ACCEPTED_DEVICES_PAGE_SIZE) }

            val ownedDevicesResult = ownedDevicesDeferred.await()
            val acceptedDevicesResult = acceptedDevicesDeferred.await()

            // If both requests fail, firstOrNull keeps only the owned-devices message.
            val toastMessage = listOfNotNull(
                ownedDevicesResult.exceptionOrNull()?.toastMessage("获取设备列表失败"),
                acceptedDevicesResult.exceptionOrNull()?.toastMessage("获取被共享设备失败")
            ).firstOrNull()

            val requestedAcceptedPage = ACCEPTED_DEVICES_START_PAGE
            val mappedAcceptedDevices = acceptedDevicesResult.getOrNull()?.devices?.map(DeviceInfo::toAcceptedSharedDevice) ?: emptyList()

            // Builds a fresh state, which drops acceptedLoadMoreErrorMessage and isAcceptedLoadingMore but
            // keeps the chosen tab.
            _uiState.value = SharedDevicesUiState(
                isLoading = false,
                hasLoaded = true,
                selectedTab = _uiState.value.selectedTab,
                shareDevices = ownedDevicesResult.getOrNull()?.toOwnerShareDevices() ?: emptyList(),
                acceptedDevices = mappedAcceptedDevices,
                acceptedHasMore = acceptedDevicesResult.getOrNull()?.hasMore(
                    requestedPage = requestedAcceptedPage,
                    requestedPageSize = ACCEPTED_DEVICES_PAGE_SIZE
                ) ?: false,
                toastMessage = toastMessage
            )
            // For example, if page 1 reports more pages, the counter becomes 2.
            nextAcceptedDevicesPage = if (_uiState.value.acceptedHasMore) requestedAcceptedPage + 1 else requestedAcceptedPage
        }
    }

    fun loadMoreAcceptedDevices() {
        val currentState = _uiState.value
        // Runs only after the first load, while no load is running, and while more accepted pages
        // remain.
        if (!currentState.hasLoaded || currentState.isLoading || currentState.isAcceptedLoadingMore || !currentState.acceptedHasMore) {
            return
        }
        // The page is read before launching, so the page requested and the page passed to hasMore
        // are the same.
        val requestPage = nextAcceptedDevicesPage

        _uiState.value = currentState.copy(isAcceptedLoadingMore = true, acceptedLoadMoreErrorMessage = null)
        viewModelScope.launch {
            // On failure, the list, acceptedHasMore and the page counter are left as they were, so
            // calling again retries the same page.
            requestGetSharedDevices(page = requestPage, pageSize = ACCEPTED_DEVICES_PAGE_SIZE)
                .onSuccess { response ->
                    val loadedDevices = response.devices.map(DeviceInfo::toAcceptedSharedDevice)
                    // For example, requestPage 2 with totalPages 3 gives hasMore true and sets the
                    // next page to 3.
                    val hasMore = response.hasMore(requestedPage = requestPage, requestedPageSize = ACCEPTED_DEVICES_PAGE_SIZE)
                    nextAcceptedDevicesPage = if (hasMore) requestPage + 1 else requestPage

                    _uiState.value = _uiState.value.copy(
                        isAcceptedLoadingMore = false,
                        acceptedDevices = (_uiState.value.acceptedDevices + loadedDevices).distinctBy(AcceptedSharedDevice::id),
                        acceptedHasMore = hasMore,
                        acceptedLoadMoreErrorMessage = null
                    )
                }
                .onFailure { throwable ->
                    _uiState.value = _uiState.value.copy(
                        isAcceptedLoadingMore = false,
                        acceptedLoadMoreErrorMessage = throwable.toastMessage("获取被共享设备失败")
                    )
                }
        }
    }

    fun selectTab(tab: SharedDeviceTab) {
        if (_uiState.value.selectedTab == tab) {
            return
        }
        _uiState.value = _uiState.value.copy(selectedTab = tab)
    }

    fun consumeToastMessage() {
        _uiState.value = _uiState.value.copy(toastMessage = null)
    }

    /**
     * A blank id returns null without searching the list.
     */
    fun findShareDevice(deviceId: String): PairedDevice? {
        if (deviceId.isBlank()) {
            return null
        }
        return _uiState.value.shareDevices.firstOrNull { it.id == deviceId }
    }

    /**
     * Uses the cached list first, otherwise refetches only the owned devices. Setting hasLoaded
     * here makes a later non-forced loadSharedDevices return early.
     */
    suspend fun loadShareDeviceById(deviceId: String): PairedDevice? {
        findShareDevice(deviceId)?.let { return it }

        val result = requestGetDevices()
        result.exceptionOrNull()?.let { throwable ->
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                toastMessage = throwable.toastMessage("获取共享设备失败")
            )
            return null
        }

        // getOrThrow cannot throw here, because a failure has already returned above.
        val devices = result.getOrThrow().toOwnerShareDevices()
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            hasLoaded = true,
            shareDevices = devices
        )
        return devices.firstOrNull { it.id == deviceId }
    }

    /**
     * An injected lambda takes priority over the repository. With neither, this returns a failure
     * instead of throwing.
     */
    private suspend fun requestGetDevices(): Result<DeviceListResponse> {
        getDevicesRequest?.let { return it() }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("设备仓库未初始化"))
        return repository.getDevices()
    }

    private suspend fun requestGetSharedDevices(page: Int, pageSize: Int): Result<DeviceListResponse> {
        getSharedDevicesRequest?.let { return it(page, pageSize) }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("设备仓库未初始化"))
        return repository.getSharedDevices(page = page, pageSize = pageSize)
    }

    /**
     * Resets the page counter and the whole state, so the next loadSharedDevices fetches again.
     */
    fun clearState() {
        nextAcceptedDevicesPage = ACCEPTED_DEVICES_START_PAGE
        _uiState.value = SharedDevicesUiState()
    }

    private companion object {
        const val ACCEPTED_DEVICES_START_PAGE = 1
        const val ACCEPTED_DEVICES_PAGE_SIZE = 50
    }
}

/**
 * Checks totalPages first, then totalNum, then whether the page came back full. For example, with
 * page size 50 and totalNum 120, page 2 gives 100 < 120, so true, and page 3 gives 150 < 120, so
 * false. toLong keeps the product from overflowing Int.
 */
private fun DeviceListResponse.hasMore(
    requestedPage: Int,
    requestedPageSize: Int
): Boolean {
    return when {
        totalPages > 0 -> requestedPage < totalPages
        totalNum > 0L -> requestedPage.toLong() * requestedPageSize < totalNum
        else -> devices.size >= requestedPageSize
    }
}

/**
 * Keeps devices whose isOwner is true or null and drops only an explicit false.
 */
private fun DeviceListResponse.toOwnerShareDevices(): List<PairedDevice> {
    return devices
        .asSequence()
        .filter { it.isOwner != false }
        .map { it.toShareableDevice() }
        .toList()
}

private const val SharedDevicesPageSize = 50

/**
 * The name falls back from displayName to product name, then model, then a fixed label. type
 * prefers product name, then model, then the resolved name. A null isOwner maps to false.
 */
private fun DeviceInfo.toShareableDevice(): PairedDevice {
    val productName = product?.name?.takeIf { it.isNotBlank() }
    val productModel = product?.model?.takeIf { it.isNotBlank() }
    val resolvedName = displayName.ifBlank {
        productName ?: productModel ?: "共享设备"
    }
    return PairedDevice(
        id = did,
        name = resolvedName,
        type = productName ?: productModel ?: resolvedName,
        imageType = "toothbrush",
        isOwner = isOwner == true,
        shareUserIds = shareUserIds.orEmpty(),
        isOnline = isOnline
    )
}

private fun DeviceInfo.toAcceptedSharedDevice(): AcceptedSharedDevice {
    val productName = product?.name?.takeIf { it.isNotBlank() }
    val productModel = product?.model?.takeIf { it.isNotBlank() }
    val resolvedName = displayName.ifBlank {
        productName ?: productModel ?: "共享设备"
    }
    // Uses the owner's id when the name is blank. If both are blank, the subtitle falls back to
    // product name, then model, then an empty string.
    val ownerLabel = ownerName.ifBlank { ownerId }
    return AcceptedSharedDevice(
        id = did,
        name = resolvedName,
        subtitle = ownerLabel.takeIf { it.isNotBlank() }?.let { "来自$it" }
            ?: productName
            ?: productModel.orEmpty()
    )
}
