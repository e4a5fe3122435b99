package com.velsano.toothbrush.data.network

/**
 * 用户通知列表响应模型
 */
data class UserNotificationListResponse(
    val notifications: List<UserNotification> = emptyList(),
    val pageSize: Int = 20,
    val page: Int = 1,
    val totalNum: Long = 0,
    val totalPages: Int = 0
)
