package com.velsano.toothbrush.data.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

class AuthRepository(
    private val api: AuthApiService,
    private val tokenManager: TokenManager
) {
    suspend fun deleteAllUserNotifications(): Result<Unit> = safeApiCall {
        val response = api.deleteAllUserNotifications()
        if (!response.isSuccess) {
            throw response.toApiException("清空消息失败")
        }
    }

    suspend fun markAllUserNotificationsRead(): Result<Unit> = safeApiCall {
        val response = api.markAllUserNotificationsRead()
        if (!response.isSuccess) {
            throw response.toApiException("全部已读失败")
        }
    }

    /**
     * Only clears the locally stored tokens; no server call is made.
     */
    fun logout() {
        tokenManager.clearTokens()
    }

    fun isLoggedIn(): Boolean = tokenManager.isLoggedIn

    /**
     * Empty string, never null, when no user id is stored.
     */
    val currentUserId: String
        get() = tokenManager.userId ?: ""

    /**
     * The push external id is the stored user id itself, with the same empty-string fallback.
     */
    val currentPushExternalId: String
        get() = tokenManager.userId ?: ""

    suspend fun changeNickname(nickname: String): Result<Unit> = safeApiCall {
        val response = api.changeNickname(ChangeNicknameRequest(nickname))
        if (!response.isSuccess) {
            throw response.toApiException("修改昵称失败")
        }
    }

    suspend fun changeAvatar(avatarFile: File): Result<Unit> = safeApiCall {
        val part = avatarFile.asRequestBody("image/*".toMediaType())
        val body = MultipartBody.Part.createFormData("file", avatarFile.name, part)
        val response = api.changeAvatar(body)
        if (!response.isSuccess) {
            throw response.toApiException("修改头像失败")
        }
    }

    suspend fun changeBirthday(birthday: String): Result<Unit> = safeApiCall {
        val response = api.changeBirthday(ChangeBirthdayRequest(birthday))
        if (!response.isSuccess) {
            throw response.toApiException("修改生日失败")
        }
    }
}
