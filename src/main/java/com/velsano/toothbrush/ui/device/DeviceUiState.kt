/*
 * Immutable snapshot of the device screen: the paired list, loading flags, a pending toast, and
 * the rename and delete dialog fields. hasDevices is derived from the list and never stored.
 */
package com.velsano.toothbrush.ui.device

data class DeviceUiState(
    val devices: List<PairedDevice> = emptyList(),
    val isLoadingDevices: Boolean = false,
    val hasLoadedDevices: Boolean = false,
    val toastMessage: String? = null,
    val showRenameDialog: Boolean = false,
    val renameTargetDeviceId: String? = null,
    val renameText: String = "",
    val showDeleteDialog: Boolean = false,
    val deleteTargetDeviceId: String? = null,
    val isDeletingDevice: Boolean = false
) {
    val hasDevices: Boolean
        get() = devices.isNotEmpty()
}
