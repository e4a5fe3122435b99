package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

private const val DEFAULT_DEVICE_SHARING_PAGE_SIZE = 50

class DeviceSettingsViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(DeviceSettingsUiState())
    private var currentDeviceId = ""
    private var nextSharingFriendsPage = 1

    /** 拉取设备分享关系列表（invitations）。 */
    fun refreshDeviceSharing(showLoading: Boolean) {
        // Non-owners return without a request and without an error.
        if (!_uiState.value.isOwner) return
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) {
            _uiState.value = _uiState.value.copy(sharingError = "设备信息缺失")
            return
        }
        // The cursor resets before the request, so a failed refresh still restarts paging from
        // page 1.
        nextSharingFriendsPage = 1
        // A silent refresh leaves the current list and flags on screen until the response arrives.
        if (showLoading) {
            _uiState.value = _uiState.value.copy(
                isSharingLoading = true,
                isSharingLoadingMore = false,
                sharingHasMore = false
            )
        }
        viewModelScope.launch {
            val result = requestGetDeviceShareInvitations(
                did = deviceId,
                page = 1,
                pageSize = DEFAULT_DEVICE_SHARING_PAGE_SIZE
            )
            result.onSuccess { response ->
                val friends = response.toSharingFriendList()
                val hasMore = response.hasMorePage(
                    page = 1,
                    pageSize = DEFAULT_DEVICE_SHARING_PAGE_SIZE,
                    loadedCount = friends.size
                )
                // After page 1 the cursor moves to page 2 only if more remain; otherwise it stays
                // at 1, and sharingHasMore = false blocks further loading.
                nextSharingFriendsPage = if (hasMore) 2 else 1
                _uiState.value = _uiState.value.copy(
                    isSharingLoading = false,
                    isSharingLoadingMore = false,
                    sharingFriends = friends,
                    sharingHasMore = hasMore,
                    deviceSharingStage = when {
                        // A refresh keeps the user in the input or result stage instead of moving
                        // them back to the list or empty view.
                        _uiState.value.deviceSharingStage == DeviceSharingStage.INPUT ->
                            DeviceSharingStage.INPUT
                        _uiState.value.deviceSharingStage == DeviceSharingStage.RESULT ->
                            DeviceSharingStage.RESULT
                        friends.isEmpty() -> DeviceSharingStage.EMPTY
                        else -> DeviceSharingStage.LIST
                    }
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isSharingLoading = false,
                    isSharingLoadingMore = false,
                    sharingHasMore = false,
                    sharingError = error.toastMessage("查询设备共享失败")
                )
            }
        }
    }

    /** 继续拉取更多设备分享关系列表（使用保存的下页游标）。 */
    fun loadMoreDeviceSharing() {
        val state = _uiState.value
        if (!state.isOwner || !state.sharingHasMore) return
        // This stops a second page load from starting while a refresh or another page load is
        // still running.
        if (state.isSharingLoading || state.isSharingLoadingMore) return
        val deviceId = currentDeviceId
        if (deviceId.isBlank()) return

        // The page is captured before launching so the request and the cursor update use the same
        // number. For example, loading page 3 with more pages left sets the cursor to 4.
        val nextPage = nextSharingFriendsPage
        _uiState.value = state.copy(isSharingLoadingMore = true)
        viewModelScope.launch {
            val result = requestGetDeviceShareInvitations(
                did = deviceId,
                page = nextPage,
                pageSize = DEFAULT_DEVICE_SHARING_PAGE_SIZE
            )
            result.onSuccess { response ->
                val friends = response.toSharingFriendList()
                val hasMore = response.hasMorePage(
                    page = nextPage,
                    pageSize = DEFAULT_DEVICE_SHARING_PAGE_SIZE,
                    loadedCount = friends.size
                )
                // The cursor advances only when the server reports more pages. Otherwise it stays
                // on nextPage, and sharingHasMore = false stops further loads.
                nextSharingFriendsPage = if (hasMore) nextPage + 1 else nextPage
                // The state is re-read after the request, because it may have changed while
                // suspended.
                val current = _uiState.value
                _uiState.value = current.copy(
                    isSharingLoadingMore = false,
                    // 按邀请 ID（缺失时依次退回用户 ID、账号）去重，保留先出现的一条
                    sharingFriends = (current.sharingFriends + friends).distinctBy {
                        it.invitationId.ifBlank { it.userId.ifBlank { it.account } }
                    },
                    sharingHasMore = hasMore
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isSharingLoadingMore = false,
                    sharingError = error.toastMessage("查询设备共享失败")
                )
            }
        }
    }

    /** 进入共享流程「共享输入」阶段. */
    fun showSharingInput() {
        if (!_uiState.value.isOwner) return
        _uiState.value = _uiState.value.copy(
            deviceSharingStage = DeviceSharingStage.INPUT,
            sharingSearchQuery = "",
            sharingSearchedQuery = null
        )
    }

    /** 退出共享流程回到「共享列表」或「空状态」. */
    fun resetSharingFlow() {
        _uiState.value = _uiState.value.copy(
            deviceSharingStage = if (_uiState.value.sharingFriends.isEmpty()) {
                DeviceSharingStage.EMPTY
            } else {
                DeviceSharingStage.LIST
            },
            sharingSearchQuery = "",
            sharingSearchedQuery = null
        )
    }

    /** 进入「共享结果」阶段. */
    fun searchSharingFriend() {
        val account = _uiState.value.sharingSearchQuery.trim()
        // A blank or whitespace-only query does nothing, so the user stays in the input stage.
        if (account.isEmpty()) return
        _uiState.value = _uiState.value.copy(
            deviceSharingStage = DeviceSharingStage.RESULT,
            sharingSearchedQuery = account
        )
    }

}
