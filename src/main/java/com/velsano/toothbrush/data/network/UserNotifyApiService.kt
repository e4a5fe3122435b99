/*
 * Declares Retrofit suspend calls that read the current user and patch its notification settings,
 * each returning ApiResponse around an untyped Gson JsonObject.
 */
package com.velsano.toothbrush.data.network

import com.google.gson.JsonObject

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH

interface UserNotifyApiService {

    /**
     * 获取当前用户信息
     */
    @GET("v1/user")
    suspend fun getCurrentUser(): ApiResponse<JsonObject>

    /**
     * 更新当前用户通知设置
     */
    @PATCH("v1/user/notify")
    suspend fun updateUserNotify(@Body request: UserNotifySettingsRequest): ApiResponse<JsonObject>
}
