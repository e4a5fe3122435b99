package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import com.velsano.toothbrush.data.provisioning.DeviceRepository

/**
 * All fields have defaults, so DeviceSettingsUiState() is an empty, idle state with no device, no
 * messages and no save in progress.
 */
data class DeviceSettingsUiState(
    val deviceDid: String = "",
    val deviceName: String = "",
    val backendDeviceName: String = "",
    val toothbrushServerVersion: String = "",
    val recentToothbrushVoicePacks: List<String> = emptyList(),
    val isActive: Boolean = false,
    val displayTime: String = "00:00",
    val cycleProgress: Float = 0f,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
    val isSavingDeviceName: Boolean = false,
    val isSavingToothbrushVoice: Boolean = false,
    val ownerShareCodes: List<DeviceOwnerShareCodeItem> = emptyList(),
    val isCreatingOwnerShareCode: Boolean = false,
    val isLoadingOwnerShareCodes: Boolean = false
)

// The suspend requests forward device settings calls to the injected handlers when
// those are set, otherwise to the repository, and return their results.
class DeviceSettingsViewModel @JvmOverloads constructor(
    private val deviceRepository: DeviceRepository? = null,
    private val updateDeviceDisplayNameRequest: (suspend (String, String) -> Result<Unit>)? = null,
    private val updateToothbrushVoicePackRequest: (suspend (String, String) -> Result<Unit>)? = null,
    private val createDeviceShareRequest: (suspend (String, String, String) -> Result<Unit>)? = null,
    private val getDeviceShareInvitationsRequest: (suspend (String, Int, Int) -> Result<Map<String, Any>>)? = null,
    private val rejectDeviceShareInvitationRequest: (suspend (String) -> Result<Map<String, Any>>)? = null
) : ViewModel() {
    /**
     * A failed Result from an injected handler is returned as is; the repository is only tried
     * when that handler is null. With neither set, callers get a failure Result instead of an
     * exception.
     */
    private suspend fun requestUpdateDeviceDisplayName(deviceDid: String, displayName: String): Result<Unit> =
        updateDeviceDisplayNameRequest?.invoke(deviceDid, displayName)
            ?: deviceRepository?.updateDeviceDisplayName(deviceDid, displayName)
            ?: Result.failure(IllegalStateException("Device repository is not initialized"))

    private suspend fun requestCreateDeviceShare(deviceDid: String, key: String, type: String): Result<Unit> =
        createDeviceShareRequest?.invoke(deviceDid, key, type)
            ?: deviceRepository?.createDeviceShare(deviceDid, key, type)
            ?: Result.failure(IllegalStateException("Device repository is not initialized"))

    /**
     * The defaults request only the first page of at most 50 invitations, so later ones are not
     * fetched unless a caller passes other values.
     */
    private suspend fun requestGetDeviceShareInvitations(deviceDid: String, page: Int = 1, pageSize: Int = 50): Result<Map<String, Any>> =
        getDeviceShareInvitationsRequest?.invoke(deviceDid, page, pageSize)
            ?: deviceRepository?.getDeviceShareInvitations(deviceDid, page, pageSize)
            ?: Result.failure(IllegalStateException("Device repository is not initialized"))

    /**
     * Only the invitation id is sent; no device DID is needed here.
     */
    private suspend fun requestRejectDeviceShareInvitation(invitationId: String): Result<Map<String, Any>> =
        rejectDeviceShareInvitationRequest?.invoke(invitationId)
            ?: deviceRepository?.rejectDeviceShareInvitation(invitationId)
            ?: Result.failure(IllegalStateException("Device repository is not initialized"))

    private suspend fun requestUpdateToothbrushVoicePack(deviceDid: String, key: String): Result<Unit> =
        updateToothbrushVoicePackRequest?.invoke(deviceDid, key)
            ?: deviceRepository?.updateToothbrushVoicePack(deviceDid, key)
            ?: Result.failure(IllegalStateException("Device repository is not initialized"))
}
