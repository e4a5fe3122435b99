/*
 * Backs the message screen: it pages the user's notifications into a MessageUiState flow, keeps a
 * separate MessageDetailUiState for one opened message, and runs read, delete and device-share
 * accept or reject actions against both. Most server calls go through a resolver that prefers an
 * injected lambda, falls back to AuthRepository or DeviceRepository, and yields null when neither
 * exists, in which case the action is applied to local state only. Marking read is optimistic and
 * rolled back on failure, while server deletes wait for the reply. The file-level helpers turn
 * notification records and loosely typed invitation maps into MessageItem rows with display dates.
 */
package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.data.network.UserNotification
import com.velsano.toothbrush.data.network.UserNotificationListResponse
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.ui.common.toastMessage
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every constructor dependency is optional, so the model can run with repositories, with injected
 * request lambdas, or with neither; initialMessages seeds the list and defaults to
 * PreviewMessages.
 */
class MessageViewModel(
    private val authRepository: AuthRepository? = null,
    private val deviceRepository: DeviceRepository? = null,
    private val getNotificationsRequest: (suspend (Int?, Int?, Int, Int) -> Result<UserNotificationListResponse>)? = null,
    private val getShareInvitationDetailRequest: (suspend (String) -> Result<Map<String, Any?>>)? = null,
    private val markNotificationReadRequest: (suspend (Long) -> Result<Unit>)? = null,
    private val deleteNotificationRequest: (suspend (Long) -> Result<Unit>)? = null,
    private val markAllNotificationsReadRequest: (suspend () -> Result<Unit>)? = null,
    private val deleteAllNotificationsRequest: (suspend () -> Result<Unit>)? = null,
    initialMessages: List<MessageItem> = PreviewMessages
) : ViewModel() {

    /**
     * hasLoaded starts true only when there is neither a repository nor a list request, so the
     * seeded list counts as already loaded until loadMessages or clearState changes it.
     */
    internal val _uiState = MutableStateFlow(
        MessageUiState(
            messages = initialMessages,
            hasLoaded = authRepository == null && getNotificationsRequest == null
        )
    )
    val uiState: StateFlow<MessageUiState> = _uiState.asStateFlow()
    internal val _detailUiState = MutableStateFlow(MessageDetailUiState())
    val detailUiState: StateFlow<MessageDetailUiState> = _detailUiState.asStateFlow()
    /**
     * Key of the detail last requested, as built by buildDetailKey; together with hasLoaded it
     * lets loadMessageDetail skip reopening the same message.
     */
    private var currentDetailKey: String? = null

    /**
     * Internal hooks that let same-module code change either state through the flow's atomic
     * update.
     */
    internal fun updateUi(transform: MessageUiState.() -> MessageUiState) = _uiState.update(transform)

    internal fun updateDetail(transform: MessageDetailUiState.() -> MessageDetailUiState) = _detailUiState.update(transform)
    /**
     * The running invitation-detail fetch, cancelled when another detail opens or clearState runs,
     * so a slow answer cannot overwrite newer detail state.
     */
    private var detailLoadJob: kotlinx.coroutines.Job? = null

    private val defaultPageSize = MessagePageSize
    /**
     * Page that loadMoreMessages asks for next; it advances only after a successful page that
     * reports more, and failed refreshes, deletes and clears reset it to 1.
     */
    private var nextMessagesPage = 1

    init {
        // Loads at once when a list request is injected or the repository reports a session;
        // otherwise the seeded list stays.
        if (getNotificationsRequest != null || (authRepository?.isLoggedIn() == true)) {
            loadMessages()
        }
    }

    fun loadMessages(force: Boolean = false) {
        // With no list source the state is marked not loaded instead of fetching, so a later
        // loadMessages, for example after login, still runs.
        if (getNotificationsRequest == null && (authRepository == null || !authRepository.isLoggedIn())) {
            _uiState.update { it.copy(isLoading = false, hasLoaded = false) }
            return
        }
        val state = _uiState.value
        // Without force, a load in flight or an already loaded list makes this a no-op; callers
        // pass force to refetch page 1.
        if (!force && (state.isLoading || state.isLoadingMore || state.hasLoaded)) {
            return
        }
        loadMessagesPage(page = 1, refresh = true)
    }

    fun loadMoreMessages() {
        val state = _uiState.value
        // Load-more only follows a finished first load and a page that reported more, and it never
        // overlaps another load.
        if (!state.hasLoaded || !state.hasMore || state.isLoading || state.isLoadingMore) {
            return
        }
        loadMessagesPage(page = nextMessagesPage, refresh = false)
    }

    /**
     * Shared by first load and load-more: refresh replaces the list with page 1, otherwise the
     * page is appended, and the two use separate busy flags so the screen can tell a full reload
     * from a footer load.
     */
    private fun loadMessagesPage(page: Int, refresh: Boolean) {
        _uiState.update {
            if (refresh) {
                it.copy(isLoading = true, loadMoreErrorMessage = null)
            } else {
                it.copy(isLoadingMore = true, loadMoreErrorMessage = null)
            }
        }
        viewModelScope.launch {
            requestGetNotifications(type = null, status = null, page = page, pageSize = defaultPageSize)
                .onSuccess { response ->
                    val loadedMessages = response.notifications.map { it.toMessageItem() }
                    // Appending goes through distinctBy on id, which keeps the earlier copy, so a
                    // row returned on two pages appears once.
                    val messages = if (refresh) {
                        loadedMessages
                    } else {
                        (_uiState.value.messages + loadedMessages).distinctBy { it.id }
                    }
                    // For page 1 of a reply with totalPages 3 this gives true and the next page
                    // becomes 2, while a last page leaves nextMessagesPage where it was.
                    val hasMore = response.hasMore(page, defaultPageSize, loadedMessages.size)
                    nextMessagesPage = if (hasMore) page + 1 else page
                    _uiState.update {
                        it.copy(
                            messages = messages,
                            isLoading = false,
                            isLoadingMore = false,
                            hasMore = hasMore,
                            hasLoaded = true,
                            loadMoreErrorMessage = null
                        )
                    }
                }
                .onFailure { error ->
                    if (refresh) {
                        // A failed refresh keeps the messages already shown, stops paging and
                        // still sets hasLoaded, so only a forced loadMessages retries.
                        nextMessagesPage = 1
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                isLoadingMore = false,
                                hasMore = false,
                                hasLoaded = true,
                                toastMessage = error.toastMessage(fallback = "获取消息列表失败")
                            )
                        }
                    } else {
                        // A failed load-more keeps hasMore and nextMessagesPage, so the next
                        // loadMoreMessages asks for the same page again. Its error goes to
                        // loadMoreErrorMessage, not toastMessage.
                        _uiState.update {
                            it.copy(
                                isLoadingMore = false,
                                loadMoreErrorMessage = error.toastMessage(fallback = "获取消息列表失败")
                            )
                        }
                    }
                }
        }
    }

    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    fun clearDetailToast() {
        _detailUiState.update { it.copy(toastMessage = null) }
    }

    /**
     * Optimistic: the row is flagged read at once and flipped back only if the server call fails.
     * Unknown ids and rows already read do nothing; a non-numeric id or no request source leaves
     * the change local only.
     */
    fun markAsRead(messageId: String) {
        val target = _uiState.value.messages.find { it.id == messageId } ?: return
        if (target.isRead) {
            return
        }
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { item ->
                    if (item.id == messageId) item.copy(isRead = true) else item
                }
            )
        }
        val request = resolveMarkAsReadRequest()
        val id = messageId.toLongOrNull()
        if (request != null && id != null) {
            viewModelScope.launch {
                request(id)
                    .onFailure {
                        _uiState.update { state ->
                            state.copy(
                                messages = state.messages.map { item ->
                                    if (item.id == messageId) item.copy(isRead = false) else item
                                }
                            )
                        }
                    }
            }
        }
    }

    fun deleteMessage(messageId: String) {
        // Repeat taps on the row already being deleted are ignored; only one deletingMessageId is
        // tracked, so deleting another row meanwhile replaces it.
        if (_uiState.value.deletingMessageId == messageId) {
            return
        }
        val request = resolveDeleteRequest()
        val id = messageId.toLongOrNull()
        // Without a server call, or with an id that is not a number, the row is dropped locally
        // with the same success text.
        if (request == null || id == null) {
            removeMessageLocally(messageId, toastMessage = "消息已删除")
            return
        }
        _uiState.update { it.copy(deletingMessageId = messageId) }
        viewModelScope.launch {
            request(id)
                .onSuccess {
                    _uiState.update {
                        // Besides removing the row, success stops paging (hasMore false, page 1),
                        // so further pages come only from a forced reload.
                        nextMessagesPage = 1
                        it.copy(
                            messages = it.messages.filter { message -> message.id != messageId },
                            isLoadingMore = false,
                            hasMore = false,
                            deletingMessageId = null,
                            toastMessage = "消息已删除",
                            loadMoreErrorMessage = null
                        )
                    }
                    // The detail showing it is cleared too, which takes its page back.
                    _detailUiState.update { state ->
                        if (state.message?.id == messageId) state.copy(message = null) else state
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            deletingMessageId = null,
                            toastMessage = error.toastMessage(fallback = "删除消息失败")
                        )
                    }
                }
        }
    }

    fun deleteAllMessages() {
        val state = _uiState.value
        // An empty list or a clear already running returns early.
        if (state.isDeletingAll || state.messages.isEmpty()) {
            return
        }
        val request = resolveDeleteAllRequest()
        if (request == null) {
            clearMessagesLocally(toastMessage = "消息已清空")
            return
        }
        _uiState.update { it.copy(isDeletingAll = true, toastMessage = null) }
        viewModelScope.launch {
            request()
                .onSuccess {
                    _uiState.update {
                        nextMessagesPage = 1
                        it.copy(
                            messages = emptyList(),
                            isLoadingMore = false,
                            hasMore = false,
                            deletingMessageId = null,
                            isDeletingAll = false,
                            toastMessage = "消息已清空",
                            loadMoreErrorMessage = null
                        )
                    }
                    // The opened detail is blanked whichever message it shows.
                    _detailUiState.update { state -> state.copy(message = null) }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isDeletingAll = false,
                            toastMessage = error.toastMessage(fallback = "清空消息失败")
                        )
                    }
                }
        }
    }

    /**
     * Reads the current list snapshot only; nothing is fetched.
     */
    fun getMessage(messageId: String): MessageItem? {
        return _uiState.value.messages.find { it.id == messageId }
    }

    fun acceptShare(messageId: String? = null, invitationId: String? = null) {
        val repo = deviceRepository ?: return
        val message = resolveMessage(messageId, invitationId)
        // The invitation id is chosen in order: a non-blank invitationId argument, the matched
        // row's invitationId, then messageId itself. With messageId "2" and the preview list this
        // yields "preview_invite_id"; with both arguments null nothing happens.
        val targetInvitationId = invitationId?.takeIf { it.isNotBlank() }
            ?: message?.invitationId?.takeIf { it.isNotBlank() }
            ?: messageId
            ?: return
        // The list's isLoading flag also serves as the busy flag for this call.
        _uiState.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            repo.acceptDeviceShareInvitation(targetInvitationId)
                .onSuccess { invitation ->
                    _uiState.update {
                        // The reply's "message" entry is shown when it is a non-blank string,
                        // otherwise a fixed success text.
                        val successMessage = (invitation["message"] as? String).orEmpty().ifBlank { "已接受共享邀请" }
                        // Removes the row with this messageId and, when invitationId was given,
                        // every row carrying that invitation; with a null messageId only the
                        // invitation filter removes anything.
                        it.copy(
                            isLoading = false,
                            messages = it.messages.filter { item ->
                                item.id != messageId && (invitationId.isNullOrBlank() || item.invitationId != invitationId)
                            },
                            toastMessage = successMessage
                        )
                    }
                    // The open detail shows the handled invitation's status, as the list row is gone.
                    _detailUiState.update { it.copy(message = it.message?.copy(status = DeviceShareInvitationStatus.ACCEPTED.code)) }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            toastMessage = error.toastMessage(fallback = "接受共享邀请失败")
                        )
                    }
                }
        }
    }

    /**
     * Mirrors acceptShare with the reject call, its own texts and the REJECTED status code.
     */
    fun rejectShare(messageId: String? = null, invitationId: String? = null) {
        val repo = deviceRepository ?: return
        val message = resolveMessage(messageId, invitationId)
        val targetInvitationId = invitationId?.takeIf { it.isNotBlank() }
            ?: message?.invitationId?.takeIf { it.isNotBlank() }
            ?: messageId
            ?: return
        _uiState.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            repo.rejectDeviceShareInvitation(targetInvitationId)
                .onSuccess { invitation ->
                    _uiState.update {
                        val successMessage = (invitation["message"] as? String).orEmpty().ifBlank { "已拒绝共享邀请" }
                        it.copy(
                            isLoading = false,
                            messages = it.messages.filter { item ->
                                item.id != messageId && (invitationId.isNullOrBlank() || item.invitationId != invitationId)
                            },
                            toastMessage = successMessage
                        )
                    }
                    // The open detail shows the handled invitation's status, as the list row is gone.
                    _detailUiState.update { it.copy(message = it.message?.copy(status = DeviceShareInvitationStatus.REJECTED.code)) }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            toastMessage = error.toastMessage(fallback = "拒绝共享邀请失败")
                        )
                    }
                }
        }
    }

    /**
     * Opens one message for the detail screen. Plain messages are shown straight from the list;
     * invitations are shown from the list first and then refreshed from the server, and both kinds
     * are marked read. Reopening the same key after a finished load returns without work.
     */
    fun loadMessageDetail(messageId: String?, invitationId: String?) {
        val baseMessage = resolveMessage(messageId, invitationId)
        val detailKey = buildDetailKey(messageId = messageId, invitationId = invitationId)
        if (detailKey == currentDetailKey && _detailUiState.value.hasLoaded) {
            return
        }
        currentDetailKey = detailKey
        // Cancelled before any state change, so the earlier fetch cannot finish into this detail.
        detailLoadJob?.cancel()

        if (invitationId.isNullOrBlank()) {
            _detailUiState.value = MessageDetailUiState(
                message = baseMessage,
                hasLoaded = true
            )
            messageId?.let { markAsRead(it) }
            return
        }

        _detailUiState.value = MessageDetailUiState(
            message = baseMessage,
            isLoading = true,
            hasLoaded = false
        )
        // Marking read before the fetch means the row re-resolved on success is already read, and
        // toShareInvitationMessage keeps that flag over the payload's.
        messageId?.let { markAsRead(it) }

        val request = resolveShareInvitationDetailRequest()
        // Without a detail source the list row is the final detail.
        if (request == null) {
            _detailUiState.value = MessageDetailUiState(
                message = baseMessage,
                hasLoaded = true
            )
            return
        }

        // On failure the detail keeps the list row and shows a toast, with hasLoaded set, so
        // reopening the same key does not retry.
        detailLoadJob = viewModelScope.launch {
            // The fallback row is looked up again after the await, since the list may have changed
            // meanwhile, and the original row is used only if it is gone. A loaded result also
            // replaces the matching list row.
            request(invitationId).fold(
                onSuccess = { raw ->
                    val loaded = raw.toShareInvitationMessage(messageId, invitationId, resolveMessage(messageId, invitationId) ?: baseMessage)
                    _detailUiState.update { state ->
                        state.copy(
                            message = loaded,
                            isLoading = false,
                            hasLoaded = true,
                            toastMessage = null
                        )
                    }
                    if (messageId != null) {
                        _uiState.update { state ->
                            state.copy(
                                messages = state.messages.map { item ->
                                    if (item.id == messageId) loaded else item
                                }
                            )
                        }
                    }
                },
                onFailure = {
                    _detailUiState.update { state ->
                        state.copy(
                            message = baseMessage,
                            isLoading = false,
                            hasLoaded = true,
                            toastMessage = "获取最新共享邀请状态失败，保留当前详情"
                        )
                    }
                }
            )
        }
    }

    /**
     * messageId takes precedence: when it is non-blank only id matches count, and invitationId is
     * ignored even if no row matches.
     */
    private fun resolveMessage(messageId: String?, invitationId: String?): MessageItem? {
        return when {
            !messageId.isNullOrBlank() -> _uiState.value.messages.find { it.id == messageId }
            !invitationId.isNullOrBlank() -> _uiState.value.messages.find { it.invitationId == invitationId }
            else -> null
        }
    }

    /**
     * Joins both ids with a bar, so messageId "5" with invitationId "a" gives "5|a", and the same
     * notification opened through a different invitation counts as a new detail.
     */
    private fun buildDetailKey(messageId: String?, invitationId: String?): String {
        return "${messageId.orEmpty()}|${invitationId.orEmpty()}"
    }

    private suspend fun requestGetNotifications(
        type: Int?,
        status: Int?,
        page: Int,
        pageSize: Int
    ): Result<UserNotificationListResponse> {
        // An injected lambda wins; with only a repository its query is used; with neither the
        // answer is an empty successful response, which the caller turns into an empty page.
        getNotificationsRequest?.let { return it(type, status, page, pageSize) }
        val repo = authRepository ?: return Result.success(UserNotificationListResponse())
        return repo.getUserNotifications(type = type, status = status, page = page, pageSize = pageSize)
    }

    /**
     * The write-call resolvers share one rule: the injected lambda first, then a wrapper around
     * AuthRepository, else null, which callers read as apply locally only.
     */
    private fun resolveMarkAsReadRequest(): (suspend (Long) -> Result<Unit>)? {
        markNotificationReadRequest?.let { return it }
        return authRepository?.let { repository ->
            val request: suspend (Long) -> Result<Unit> = { notificationId ->
                repository.markUserNotificationRead(notificationId)
            }
            request
        }
    }

    private fun resolveDeleteRequest(): (suspend (Long) -> Result<Unit>)? {
        deleteNotificationRequest?.let { return it }
        return authRepository?.let { repository ->
            val request: suspend (Long) -> Result<Unit> = { notificationId ->
                repository.deleteUserNotification(notificationId)
            }
            request
        }
    }

    private fun resolveMarkAllAsReadRequest(): (suspend () -> Result<Unit>)? {
        markAllNotificationsReadRequest?.let { return it }
        return authRepository?.let { repository ->
            suspend { repository.markAllUserNotificationsRead() }
        }
    }

    private fun resolveDeleteAllRequest(): (suspend () -> Result<Unit>)? {
        deleteAllNotificationsRequest?.let { return it }
        return authRepository?.let { repository ->
            suspend { repository.deleteAllUserNotifications() }
        }
    }

    /**
     * The detail fetch comes from the injected lambda or DeviceRepository, never AuthRepository.
     */
    private fun resolveShareInvitationDetailRequest(): (suspend (String) -> Result<Map<String, Any?>>)? {
        getShareInvitationDetailRequest?.let { return it }
        return deviceRepository?.let { repository ->
            val request: suspend (String) -> Result<Map<String, Any?>> = { invitationId ->
                repository.getDeviceShareInvitation(invitationId)
            }
            request
        }
    }

    /**
     * The local removal also clears deletingMessageId and the detail if it shows this row, but
     * leaves paging untouched, unlike the server path.
     */
    internal fun removeMessageLocally(messageId: String, toastMessage: String) {
        _uiState.update { state ->
            state.copy(
                messages = state.messages.filter { it.id != messageId },
                deletingMessageId = null,
                toastMessage = toastMessage
            )
        }
        _detailUiState.update { state ->
            if (state.message?.id == messageId) state.copy(message = null) else state
        }
    }

    /**
     * The local clear sets the same fields as the server success path of deleteAllMessages.
     */
    internal fun clearMessagesLocally(toastMessage: String) {
        nextMessagesPage = 1
        _uiState.update { state ->
            state.copy(
                messages = emptyList(),
                isLoadingMore = false,
                hasMore = false,
                deletingMessageId = null,
                isDeletingAll = false,
                toastMessage = toastMessage,
                loadMoreErrorMessage = null
            )
        }
        _detailUiState.update { state -> state.copy(message = null) }
    }

    /**
     * Returns to an empty, unloaded state so the next loadMessages fetches again; the detail fetch
     * is cancelled and its key dropped.
     */
    fun clearState() {
        nextMessagesPage = 1
        _uiState.update { MessageUiState(messages = emptyList(), hasLoaded = false) }
        _detailUiState.value = MessageDetailUiState()
        currentDetailKey = null
        detailLoadJob?.cancel()
    }

    /**
     * A null category marks everything through the bulk call; a category marks only its unread
     * rows, one request per row. The list changes at once and, on failure, is replaced by the
     * snapshot taken before, which also drops any other list change made while the request ran.
     */
    fun markAllAsRead(category: Int?) {
        val unreadTargets = _uiState.value.messages.filter { item ->
            (category == null || item.type == category) && !item.isRead
        }
        if (unreadTargets.isEmpty()) {
            return
        }
        val request = if (category == null) {
            resolveMarkAllAsReadRequest()
        } else {
            resolveMarkAsReadRequest()?.let { readRequest ->
                suspend { markNotificationsReadSequentially(unreadTargets, readRequest) }
            }
        }
        // Taken before the optimistic update so that a failure can restore it.
        val previousMessages = _uiState.value.messages
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { item ->
                    if ((category == null || item.type == category) && !item.isRead) {
                        item.copy(isRead = true)
                    } else {
                        item
                    }
                },
                isMarkingAllRead = true,
                toastMessage = null
            )
        }
        // With no request the local change is final and reported as done.
        if (request == null) {
            _uiState.update { it.copy(isMarkingAllRead = false, toastMessage = "全部已读") }
            return
        }
        viewModelScope.launch {
            request()
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isMarkingAllRead = false,
                            toastMessage = "全部已读"
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            messages = previousMessages,
                            isMarkingAllRead = false,
                            toastMessage = error.toastMessage(fallback = "全部已读失败")
                        )
                    }
                }
        }
    }

    /**
     * Calls run one after another; rows whose id is not a number are skipped, and the first
     * failure ends the loop and is returned, leaving earlier rows already marked on the server.
     */
    private suspend fun markNotificationsReadSequentially(
        messages: List<MessageItem>,
        request: suspend (Long) -> Result<Unit>
    ): Result<Unit> {
        messages.forEach { message ->
            val id = message.id.toLongOrNull() ?: return@forEach
            request(id).onFailure { return Result.failure(it) }
        }
        return Result.success(Unit)
    }

}

/**
 * Page size sent with every list request and used by the count checks in hasMore.
 */
private const val MessagePageSize = 50

/**
 * Display pattern for dates, applied after conversion to the device's time zone.
 */
private val MessageDisplayDateFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/**
 * Seed list used when the constructor gets no initialMessages: one read message and one unread
 * share invitation with an invitationId, so both row kinds render without a server.
 */
internal val PreviewMessages = listOf(
    MessageItem("1", "本次目标打卡失败", "牙刷固件已有新版本可升级", "2025-11-05 09:30:00", isRead = true, type = 2),
    MessageItem("2", "3189683... 向您共享设备", "用户【3189683...】邀请您共享设备【XX 牙刷】。\n\n接受后，您可查看该设备的刷牙数据，可控制设备。\n\n您是否同意接受共享？", "2026-04-08 18:20:00", isRead = false, type = 3, status = 1, invitationId = "preview_invite_id")
)

/**
 * Server counts decide first: totalPages 3 gives true for pages 1 and 2 and false for 3; with only
 * totalNum 120 and size 50, page 2 gives 100 < 120, true, and page 3 gives 150, false; with
 * neither, a full page of 50 items means more may follow.
 */
internal fun UserNotificationListResponse.hasMore(
    requestedPage: Int,
    requestedPageSize: Int,
    itemCount: Int
): Boolean {
    return when {
        totalPages > 0 -> requestedPage < totalPages
        totalNum > 0L -> requestedPage.toLong() * requestedPageSize < totalNum
        else -> itemCount >= requestedPageSize
    }
}

/**
 * The title falls back to the first trimmed content line and then a fixed default; empty content
 * falls back to the title, so a row never has both blank. createdAt goes through toDisplayDate.
 */
internal fun UserNotification.toMessageItem(): MessageItem {
    val resolvedTitle = title
        ?.takeIf { it.isNotBlank() }
        ?: content.lineSequence().firstOrNull()?.trim().orEmpty().ifBlank { "系统通知" }
    return MessageItem(
        id = id,
        title = resolvedTitle,
        content = content.ifBlank { resolvedTitle },
        date = createdAt.toDisplayDate(),
        isRead = isRead,
        type = this.type,
        status = this.status,
        invitationId = this.invitationId
    )
}

/**
 * A space is treated as the ISO separator, so text with a zone or offset parses and is shown in
 * local time. Text without one fails both parsers, is not converted, and is only cleaned up: T
 * becomes a space and everything from the first dot or Z is dropped. Blank input gives an empty
 * string.
 */
private fun String.toDisplayDate(): String {
    val value = trim()
    if (value.isBlank()) return ""
    val normalizedIsoValue = value.replace(' ', 'T')
    val instant = runCatching { Instant.parse(normalizedIsoValue) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(normalizedIsoValue).toInstant() }.getOrNull()
    return if (instant != null) {
        MessageDisplayDateFormatter.format(instant.atZone(ZoneId.systemDefault()))
    } else {
        value.replace('T', ' ').substringBefore('.').substringBefore('Z')
    }
}

/**
 * Builds a share-invitation row from a loosely typed detail map. Fields come from a nested
 * "invitation" or "data" map when present, else from the map itself; each field takes the first
 * usable key in its list, then the fallback row, then a fixed text. The inviter-based text
 * outranks any payload content, and the type is always 3.
 */
internal fun Map<String, Any?>.toShareInvitationMessage(
    notificationId: String?,
    invitationId: String?,
    fallback: MessageItem?
): MessageItem {
    val payload = nestedMap("invitation", "data") ?: this
    val inviter = payload.lookupString("ownerName", "ownerAccount", "ownerPhone", "ownerEmail", "sharedBy", "fromUserName", "inviterName", "userNickname", "nickname")
    val title = payload.lookupString("title", "messageTitle")
        ?: fallback?.title
        ?: listOfNotNull(inviter?.takeIf { it.isNotBlank() }?.let { "$it 向您共享设备" }).firstOrNull()
        ?: "共享消息"
    val content = buildShareInvitationContent(inviter)
        ?: payload.lookupString("content", "message", "description")
        ?: fallback?.content
        ?: "您收到一条设备共享邀请。"
    val createdAt = payload.lookupString("createdAt", "updatedAt", "time")?.toDisplayDate()
        ?: fallback?.date
        ?: ""
    val status = payload.lookupInt("status") ?: fallback?.status
    // A missing fallback together with a missing isRead defaults to read.
    val isRead = fallback?.isRead ?: payload.lookupBoolean("isRead") ?: true

    // Id order: notificationId, then the fallback's id, then invitationId.
    return MessageItem(
        id = notificationId ?: fallback?.id ?: invitationId.orEmpty(),
        title = title,
        content = content,
        date = createdAt,
        isRead = isRead,
        type = 3,
        status = status,
        invitationId = invitationId
    )
}

/**
 * Null for a blank inviter, so the caller moves on to the payload content.
 */
private fun buildShareInvitationContent(inviter: String?): String? {
    if (inviter.isNullOrBlank()) return null
    return "$inviter" + "邀请您共享设备，接受后，您可查看该设备的刷牙数据，可控制设备。您是否同意接受共享?"
}

/**
 * Returns the first key whose value is a map; the cast to String keys is unchecked.
 */
private fun Map<String, Any?>.nestedMap(vararg keys: String): Map<String, Any?>? {
    for (key in keys) {
        val value = this[key]
        if (value is Map<*, *>) return value as Map<String, Any?>
    }
    return null
}

/**
 * Blank strings are skipped; a number becomes its text, so 42 yields "42"; other types are
 * skipped.
 */
private fun Map<String, Any?>.lookupString(vararg keys: String): String? {
    for (key in keys) {
        when (val value = this[key]) {
            is String -> if (value.isNotBlank()) return value
            is Number -> return value.toString()
        }
    }
    return null
}

/**
 * Numbers are truncated by toInt, so 2.9 gives 2; strings count only when the whole string parses.
 */
private fun Map<String, Any?>.lookupInt(vararg keys: String): Int? {
    for (key in keys) {
        when (val value = this[key]) {
            is Number -> return value.toInt()
            is String -> value.toIntOrNull()?.let { return it }
        }
    }
    return null
}

/**
 * String values count only when exactly "true" or "false", so "True" or "1" is skipped.
 */
private fun Map<String, Any?>.lookupBoolean(vararg keys: String): Boolean? {
    for (key in keys) {
        when (val value = this[key]) {
            is Boolean -> return value
            is String -> value.toBooleanStrictOrNull()?.let { return it }
        }
    }
    return null
}
