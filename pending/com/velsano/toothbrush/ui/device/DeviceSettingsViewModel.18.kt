package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows one part of the DeviceSettingsViewModel class: the sharing-friend actions,
// the factory-reset state reset and the settings and paste-mode version counters.
// Members used here but declared elsewhere in the class:
//   private suspend fun requestCreateDeviceShare(did: String, key: String, type: String): Result<Unit>
//   private suspend fun requestRejectDeviceShareInvitation(id: String): Result<Map<*, *>>
//   fun refreshDeviceSharing(showLoading: Boolean)
class DeviceSettingsViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(DeviceSettingsUiState())
    private var currentDeviceId: String = ""
    private var settingsMutationVersion: Long = 0
    private var pasteModeMutationVersion: Long = 0
    private var countdownJob: Job? = null

    /**
     * onCompleted is invoked exactly once on every path, including each early rejection.
     */
    fun addSharingFriend(onCompleted: (Boolean) -> Unit) {
        if (!_uiState.value.isOwner) {
            onCompleted(false)
            return
        }
        // A confirmed search result takes precedence over the typed query. Both are trimmed, so
        // whitespace alone counts as empty.
        val friend = _uiState.value.sharingSearchResult?.trim()
            ?: _uiState.value.sharingSearchQuery.trim()
        if (friend.isEmpty()) {
            onCompleted(false)
            return
        }
        // Exact comparison against account after trimming. A differently cased account is not
        // treated as a duplicate.
        if (_uiState.value.sharingFriends.any { it.account == friend }) {
            _uiState.value = _uiState.value.copy(operationMessage = "该好友已共享")
            onCompleted(false)
            return
        }
        // Captured before launching so the request uses the device current at call time.
        val did = currentDeviceId
        if (did.isBlank()) {
            _uiState.value = _uiState.value.copy(operationMessage = "设备信息缺失")
            onCompleted(false)
            return
        }
        _uiState.value = _uiState.value.copy(operationLoading = true)
        viewModelScope.launch {
            requestCreateDeviceShare(
                did = did,
                key = friend,
                type = friend.toSharingKeyType(),
            ).onSuccess {
                // Entries are deduplicated by invitationId, falling back to userId and then
                // account when those are blank. distinctBy keeps the first match, so an existing
                // entry wins over the newly appended PENDING one.
                _uiState.value = _uiState.value.copy(
                    sharingFriends = (_uiState.value.sharingFriends + SharingFriend(
                        userId = friend,
                        account = friend,
                        status = DeviceShareInvitationStatus.PENDING,
                    )).distinctBy { it.invitationId.ifBlank { it.userId.ifBlank { it.account } } },
                    operationLoading = false,
                    sharingStage = DeviceSharingStage.LIST,
                    sharingSearchQuery = "",
                    sharingSearchResult = null,
                )
                // Reconciles the locally added entry with the server list.
                refreshDeviceSharing(showLoading = false)
                onCompleted(true)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    operationLoading = false,
                    operationMessage = error.toastMessage("创建设备共享失败"),
                )
                onCompleted(false)
            }
        }
    }

    fun markSharingAccepted(friend: SharingFriend) {
        _uiState.value = _uiState.value.copy(
            sharingFriends = _uiState.value.sharingFriends.map { item ->
                if (item.matchesSharingFriend(friend)) {
                    item.copy(status = DeviceShareInvitationStatus.ACCEPTED)
                } else {
                    item
                }
            },
            sharingStage = DeviceSharingStage.LIST,
        )
    }

    fun removeSharingFriend(friend: SharingFriend) {
        if (!_uiState.value.isOwner) return
        // A blank invitationId falls back to userId as the id sent to the server.
        val invitationId = friend.invitationId.ifBlank { friend.userId }
        if (invitationId.isBlank()) {
            _uiState.value = _uiState.value.copy(operationMessage = "共享邀请ID缺失")
            return
        }
        _uiState.value = _uiState.value.copy(operationLoading = true, operationMessage = null)
        viewModelScope.launch {
            requestRejectDeviceShareInvitation(
                id = invitationId,
            ).onSuccess {
                refreshDeviceSharing(showLoading = false)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    operationLoading = false,
                    operationMessage = error.toastMessage("取消共享失败"),
                )
            }
        }
    }

    fun resetFactoryResetState() {
        // Cancelled first so a running countdown cannot overwrite the reset value of 5.
        countdownJob?.cancel()
        _uiState.value = _uiState.value.copy(
            factoryResetCountdown = 5,
            factoryResetCanCalibrate = false,
        )
    }

    /**
     * Each mutation takes a new version. A response is applied only while its version is still the
     * latest. For example, if versions 1 and 2 were taken, the reply for 1 is dropped.
     */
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
