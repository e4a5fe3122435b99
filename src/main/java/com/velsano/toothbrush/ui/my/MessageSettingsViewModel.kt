/*
 * Loads and saves the user's activity, system and share notification switches through the
 * repository and exposes them as one state flow. Every refresh or toggle first calls
 * nextSyncVersion, which cancels the previous job and bumps a counter. Each job applies its result
 * only if its captured version is still current, so only the latest request changes state.
 * pendingSettings holds the value being saved, so quick successive toggles build on each other
 * rather than on the last confirmed settings.
 */
package com.velsano.toothbrush.ui.my

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velsano.toothbrush.data.network.UserNotifyRepository
import com.velsano.toothbrush.data.network.UserNotifySettings
import com.velsano.toothbrush.ui.common.toastMessage

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MessageSettingsViewModel(
    private val repository: UserNotifyRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(MessageSettingsUiState())
    val uiState: StateFlow<MessageSettingsUiState> = _uiState.asStateFlow()

    private var syncJob: Job? = null
    /**
     * Increases on each request; a result is applied only when it matches the version captured at
     * launch.
     */
    private var syncVersion = 0
    /**
     * Non-null while a save is in flight. Toggling activity and then system before the first save
     * returns sends both changes together.
     */
    private var pendingSettings: UserNotifySettings? = null

    init {
        // Settings load as soon as the view model is created.
        refresh()
    }

    fun onActivityMessagesChanged(enabled: Boolean) {
        updateNotifySettings((pendingSettings ?: _uiState.value.notifySettings).copy(enableActivity = enabled))
    }

    fun onSystemMessagesChanged(enabled: Boolean) {
        updateNotifySettings((pendingSettings ?: _uiState.value.notifySettings).copy(enableSystem = enabled))
    }

    fun onSharedMessagesChanged(enabled: Boolean) {
        updateNotifySettings((pendingSettings ?: _uiState.value.notifySettings).copy(enableShare = enabled))
    }

    fun refresh() {
        val version = nextSyncVersion()
        // A reload drops any unsaved toggle, whose job nextSyncVersion has just cancelled.
        pendingSettings = null
        _uiState.update {
            it.copy(
                isLoading = true,
                toastMessage = null,
            )
        }
        syncJob = viewModelScope.launch {
            repository.getNotifySettings()
                .onSuccess { settings ->
                    if (version != syncVersion) return@launch
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isSaving = false,
                            notifySettings = settings,
                        )
                    }
                }.onFailure { e ->
                    if (version != syncVersion) return@launch
                    // On failure the previous notifySettings stay, and the toast falls back to the
                    // given text.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isSaving = false,
                            toastMessage = toastMessage(e, "获取消息设置失败"),
                        )
                    }
                }
        }
    }

    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    private fun updateNotifySettings(nextSettings: UserNotifySettings) {
        val version = nextSyncVersion()
        pendingSettings = nextSettings
        _uiState.update {
            it.copy(
                isSaving = true,
                toastMessage = null,
            )
        }
        // The switches keep showing the last confirmed settings until the server returns the saved
        // value, so a failed save leaves them unchanged.
        syncJob = viewModelScope.launch {
            repository.updateNotifySettings(nextSettings)
                .onSuccess { saved ->
                    if (version != syncVersion) return@launch
                    pendingSettings = null
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isSaving = false,
                            notifySettings = saved,
                        )
                    }
                }.onFailure { e ->
                    if (version != syncVersion) return@launch
                    pendingSettings = null
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isSaving = false,
                            toastMessage = toastMessage(e, "修改消息设置失败"),
                        )
                    }
                }
        }
    }

    private fun nextSyncVersion(): Int {
        // The job is cancelled and the version bumped before a new job starts, so even a result
        // that arrives after cancel fails the version check.
        syncJob?.cancel()
        syncVersion += 1
        return syncVersion
    }
}
