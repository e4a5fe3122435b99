package com.velsano.toothbrush.data.network

/**
 * 用户通知模型
 */
data class UserNotification(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val createdAt: String = "",
    val isRead: Boolean = false,
    val type: Int? = null,
    val status: Int? = null,
    val invitationId: String? = null
)
