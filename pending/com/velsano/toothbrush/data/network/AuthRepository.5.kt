package com.velsano.toothbrush.data.network

class AuthRepository(private val api: AuthApiService) {



    suspend fun deleteUser(): Result<Unit> = safeApiCall {
        val resp = api.deleteUser()
        if (!resp.isSuccess) throw resp.toApiException("删除账号失败")
        Unit
    }

    suspend fun getUserNotifications(
        type: Int? = null,
        status: Int? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): Result<UserNotificationListResponse> = safeApiCall {
        // pageSize is passed before page, so this positional order must match the parameter order
        // of api.getUserNotifications.
        val resp = api.getUserNotifications(type, status, pageSize, page)
        val payload = resp.data
        // A success response with null data is treated as a failure too, because there is nothing
        // to parse.
        if (!resp.isSuccess || payload == null) {
            throw resp.toApiException("获取消息列表失败")
        }
        parseUserNotificationList(payload)
    }

    suspend fun markUserNotificationRead(notificationId: Long): Result<Unit> = safeApiCall {
        val resp = api.markUserNotificationRead(notificationId)
        if (!resp.isSuccess) {
            throw resp.toApiException("消息设为已读失败")
        }
        Unit
    }

    suspend fun deleteUserNotification(notificationId: Long): Result<Unit> = safeApiCall {
        val resp = api.deleteUserNotification(notificationId)
        if (!resp.isSuccess) {
            throw resp.toApiException("删除消息失败")
        }
        Unit
    }

}
