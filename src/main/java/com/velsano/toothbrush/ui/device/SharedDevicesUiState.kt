/*
 * Holds both tabs' device lists, the loading and paging flags, and messages for the shared-devices
 * screen; all fields are vals, so state changes only through copy.
 */
package com.velsano.toothbrush.ui.device

data class SharedDevicesUiState(
    val shareDevices: List<PairedDevice> = emptyList(),
    val acceptedDevices: List<AcceptedSharedDevice> = emptyList(),
    val selectedTab: SharedDeviceTab = SharedDeviceTab.SHARE,
    val isLoading: Boolean = false,
    val isAcceptedLoadingMore: Boolean = false,
    val acceptedHasMore: Boolean = false,
    val hasLoaded: Boolean = false,
    val toastMessage: String? = null,
    val acceptedLoadMoreErrorMessage: String? = null,
) {
    /**
     * Requiring hasLoaded keeps the default empty list from counting as empty before loading
     * finishes.
     */
    val isShareEmpty: Boolean get() = hasLoaded && shareDevices.isEmpty()
    val isAcceptEmpty: Boolean get() = hasLoaded && acceptedDevices.isEmpty()
}
