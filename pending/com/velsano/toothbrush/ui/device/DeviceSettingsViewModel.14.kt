package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DeviceSettingsViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(DeviceSettingsUiState())

    /**
     * Stays empty until a device is set; a blank id stops every request here with an error.
     */
    private var currentDeviceId: String = ""

    fun confirmBrushHeadReset() {
        val did = currentDeviceId
        if (did.isBlank()) {
            _uiState.value = _uiState.value.copy(error = "设备信息缺失")
            return
        }
        // Snapshot for rollback if the request fails.
        val previousState = _uiState.value
        val nextState = previousState.copy(
            brushHeadUsedDays = 0,
            brushHeadDays = 90,
            showBrushHeadResetDialog = false
        )
        // Taken before the optimistic update, so a failure can tell whether a newer settings
        // change has started since this one.
        val mutationVersion = nextSettingsMutationVersion()
        // Optimistic update: the UI shows the reset before the server confirms it.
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
                    // Only the brush-head fields are rolled back onto the current state, so other
                    // fields changed meanwhile are kept.
                    _uiState.value = restoreBrushHeadFieldsFrom(
                        _uiState.value,
                        previousState
                    ).copy(
                        error = "刷头重置失败",
                        showBrushHeadResetDialog = false
                    )
                }
        }
    }

    fun updateRenameText(text: String) {
        _uiState.value = _uiState.value.copy(
            renameText = normalizeDeviceRenameInput(text, 20)
        )
    }

    fun confirmRename(onSuccess: () -> Unit = {}) {
        // Non-owners are ignored with no error shown.
        if (!_uiState.value.isOwner) return
        val newName = _uiState.value.renameText.trim()
        if (newName.isEmpty()) {
            _uiState.value = _uiState.value.copy(error = "请输入设备名称")
            return
        }
        val did = currentDeviceId
        if (did.isBlank()) {
            _uiState.value = _uiState.value.copy(error = "设备信息缺失")
            return
        }
        // An unchanged name only closes the dialog and sends no request.
        if (newName == _uiState.value.deviceName) {
            _uiState.value = _uiState.value.copy(showRenameDialog = false)
            return
        }
        if (!isValidDeviceRename(newName)) {
            _uiState.value = _uiState.value.copy(
                error = "设备名称仅支持中文、字母、数字和空格"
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
            // The callback runs only on success, whatever the mutation version.
            result.onSuccess {
                onSuccess()
            }
            result.onFailure {
                // A newer settings change supersedes this one; keep its state.
                if (!isLatestSettingsMutation(mutationVersion)) {
                    return@launch
                }
                _uiState.value = restoreRenameFieldsFrom(
                    _uiState.value,
                    previousState
                ).copy(
                    error = "设备重命名失败",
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

}
