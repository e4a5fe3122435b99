package com.velsano.toothbrush.ui.device

data class MessageUiState(
    val messages: List<MessageItem> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val hasLoaded: Boolean = false,
    val deletingMessageId: String? = null,
    val isDeletingAll: Boolean = false,
    val isMarkingAllRead: Boolean = false,
    val toastMessage: String? = null,
    val loadMoreErrorMessage: String? = null
) {
    val hasUnreadMessages: Boolean
        get() = messages.any { !it.isRead }
}
