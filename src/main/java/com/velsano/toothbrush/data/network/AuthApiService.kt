/*
 * Retrofit interface for the account's HTTP endpoints: login and token refresh, registration and
 * password flows, profile edits, sub-users, notifications and binding Google or Facebook accounts.
 * Each suspend method becomes one request on a path relative to the Retrofit base URL. Its JSON
 * body is deserialized into ApiResponse, and callers reach it through repository.api. Callers such
 * as ChangeAvatarBlock and LoginWithFacebookResultBlock must check isSuccess themselves, because a
 * server-side failure still arrives as a normal return value. Login calls yield TokenWrapper, most
 * edits yield ApiResponse<Unit> where only the status fields matter, and several reads return raw
 * Gson trees that callers parse themselves.
 */
package com.velsano.toothbrush.data.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface AuthApiService {
    /**
     * Only requests a code. The code is later submitted through loginWithVerificationCode or one
     * of the reset or identity calls.
     */
    @POST("v1/auth/verify-code")
    suspend fun sendVerificationCode(@Body request: SendCodeRequest): ApiResponse<SendCodeResponse>

    @POST("v1/auth/login/password")
    suspend fun loginWithPassword(@Body request: LoginPasswordRequest): ApiResponse<TokenWrapper>

    @POST("v1/auth/login/verify-code")
    suspend fun loginWithVerificationCode(@Body request: LoginVcRequest): ApiResponse<TokenWrapper>

    @POST("v1/auth/login/facebook")
    suspend fun loginWithFacebook(@Body request: FacebookLoginRequest): ApiResponse<TokenWrapper>

    /**
     * Returns the same TokenWrapper as the login calls, so a caller can store the result the same
     * way.
     */
    @POST("v1/auth/refresh")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): ApiResponse<TokenWrapper>

    @POST("v1/users")
    suspend fun registerUser(@Body request: RegisterRequest): ApiResponse<Unit>

    @POST("v1/auth/identity-code")
    suspend fun verifyIdentityCode(@Body request: IdentityCodeRequest): ApiResponse<Unit>

    @POST("v1/auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): ApiResponse<Unit>

    @PATCH("v1/user/password")
    suspend fun changePassword(@Body request: ChangeUserPasswordRequest): ApiResponse<Unit>

    @POST("v1/auth/login/google")
    suspend fun loginWithGoogle(@Body request: GoogleLoginRequest): ApiResponse<TokenWrapper>

    @PATCH("v1/user/nickname")
    suspend fun changeNickname(@Body request: ChangeNicknameRequest): ApiResponse<Unit>

    @PATCH("v1/user/gender")
    suspend fun changeGender(@Body request: ChangeGenderRequest): ApiResponse<Unit>

    @PATCH("v1/user/birthday")
    suspend fun changeBirthday(@Body request: ChangeBirthdayRequest): ApiResponse<Unit>

    @Multipart
    @PATCH("v1/user/avatar")
    suspend fun changeAvatar(@Part avatar: MultipartBody.Part): ApiResponse<Unit>

    @PATCH("v1/user/phone")
    suspend fun changeUserPhone(@Body request: ChangeUserPhoneRequest): ApiResponse<Unit>

    @PATCH("v1/user/email")
    suspend fun changeUserEmail(@Body request: ChangeUserEmailRequest): ApiResponse<Unit>

    @POST("v1/sub-users")
    suspend fun createSubUser(@Body request: CreateSubUserRequest): ApiResponse<SubUser>

    @DELETE("v1/user")
    suspend fun deleteUser(): ApiResponse<Unit>

    @GET("v1/sub-users")
    suspend fun getSubUsers(): ApiResponse<SubUserListResponse>

    /**
     * The payload is left as an untyped JsonElement, so its shape, object or array, is decided by
     * the caller.
     */
    @GET("v1/thirdparty-users")
    suspend fun getThirdPartyUsers(): ApiResponse<JsonElement>

    @GET("v1/user")
    suspend fun getCurrentUser(): ApiResponse<JsonObject>

    @GET("v1/user/notifications")
    suspend fun getUserNotifications(
        @Query("type") type: Int? = null,
        @Query("status") status: Int? = null,
        @Query("pageSize") pageSize: Int? = null,
        @Query("page") page: Int? = null
    ): ApiResponse<JsonObject>

    /**
     * The subUserId value is substituted into the {subUserId} segment of the path.
     */
    @DELETE("v1/sub-users/{subUserId}")
    suspend fun deleteSubUser(@Path("subUserId") subUserId: Int): ApiResponse<Unit>

    /**
     * Notification ids are Long, while sub-user ids are Int.
     */
    @DELETE("v1/user/notifications/{id}")
    suspend fun deleteUserNotification(@Path("id") id: Long): ApiResponse<JsonObject>

    @DELETE("v1/user/notifications")
    suspend fun deleteAllUserNotifications(): ApiResponse<JsonObject>

    @PATCH("v1/sub-users/{subUserId}/nickname")
    suspend fun changeSubUserNickname(
        @Path("subUserId") subUserId: Int,
        @Body request: ChangeSubUserNicknameRequest
    ): ApiResponse<Unit>

    @PATCH("v1/sub-users/{subUserId}/gender")
    suspend fun changeSubUserGender(
        @Path("subUserId") subUserId: Int,
        @Body request: ChangeSubUserGenderRequest
    ): ApiResponse<Unit>

    @PATCH("v1/user/notifications/{id}/read")
    suspend fun markUserNotificationRead(@Path("id") id: Long): ApiResponse<JsonObject>

    /**
     * This fixed path marks all notifications read. Compare markUserNotificationRead, which puts
     * one id before /read.
     */
    @PATCH("v1/user/notifications/read")
    suspend fun markAllUserNotificationsRead(): ApiResponse<JsonObject>

    @POST("v1/thirdparty-users/google")
    suspend fun bindGoogleUser(@Body request: BindGoogleUserRequest): ApiResponse<BindGoogleUserResponse>

    @POST("v1/thirdparty-users/facebook")
    suspend fun bindFacebookUser(@Body request: BindFacebookUserRequest): ApiResponse<BindFacebookUserResponse>
}
