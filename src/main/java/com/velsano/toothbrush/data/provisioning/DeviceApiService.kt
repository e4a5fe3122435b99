/*
 * Declares the HTTP endpoints for device management, sharing, firmware upgrades and toothbrush
 * tasks, rewards and settings as Retrofit suspend functions. Each call returns an ApiResponse
 * wrapper around a typed model, a raw map, a JsonElement or Unit. Device-scoped calls put the
 * device id into the path, while list calls take optional filters and paging as query values.
 * Retrofit builds the implementation at runtime and resolves each relative path against its base
 * URL.
 */
package com.velsano.toothbrush.data.provisioning

import com.velsano.toothbrush.data.network.ApiResponse
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every method is a suspend function, so callers must invoke it from a coroutine. Retrofit leaves
 * out any query parameter whose argument is null, so the null defaults below mean the server
 * receives no filter or paging value at all.
 */
interface DeviceApiService {
    @POST("v1/devices")
    suspend fun addDevice(@Body request: AddDeviceRequest): ApiResponse<Unit>

    @DELETE("v1/devices/{did}")
    suspend fun deleteDevice(@Path("did") did: String): ApiResponse<Unit>

    @PATCH("v1/devices/{did}/displayName")
    suspend fun updateDeviceDisplayName(
        @Path("did") did: String,
        @Body request: DeviceDisplayNameRequest,
    ): ApiResponse<Unit>

    /**
     * With both arguments left null, the request goes to the bare path with no query string.
     */
    @GET("v1/devices")
    suspend fun getDevices(
        @Query("type") type: Int? = null,
        @Query("subUserId") subUserId: Int? = null,
    ): ApiResponse<DeviceListResponse>

    /**
     * Paging is done only through query values, and page and pageSize are independent, so either
     * can be sent without the other.
     */
    @GET("v1/shared-devices")
    suspend fun getSharedDevices(
        @Query("pageSize") pageSize: Int? = null,
        @Query("page") page: Int? = null,
    ): ApiResponse<DeviceListResponse>

    @GET("v1/products")
    suspend fun getProducts(
        @Query("model") model: String? = null,
        @Query("type") type: Int? = null,
        @Query("page") page: Int? = null,
        @Query("pageSize") pageSize: Int? = null,
    ): ApiResponse<ProductListResponse>

    @GET("v1/devices/{did}/info")
    suspend fun getDeviceInfo(
        @Path("did") did: String,
        @Query("source") source: String? = null,
    ): ApiResponse<Map<String, @JvmSuppressWildcards Any>>

    @PATCH("v1/devices/{did}/settings")
    suspend fun updateDeviceSettings(
        @Path("did") did: String,
        @Body request: DeviceSettingsRequest,
    ): ApiResponse<Unit>

    /**
     * The result is left as a JsonElement, so callers inspect its shape themselves.
     */
    @GET("v1/devices/{did}/agreements/consent")
    suspend fun checkDeviceAgreementConsent(
        @Path("did") did: String,
    ): ApiResponse<JsonElement>

    @POST("v1/devices/{did}/control")
    suspend fun controlDevice(
        @Path("did") did: String,
        @Body request: DeviceControlRequest,
    ): ApiResponse<Unit>

    @GET("v1/devices/{did}/upgrade")
    suspend fun checkFirmwareUpgrade(
        @Path("did") did: String,
    ): ApiResponse<FirmwareCheckResponse>

    /**
     * The body parameter defaults to EmptyRequestBody, so callers can start an upgrade with only
     * the device id while a serialized body is still sent.
     */
    @POST("v1/devices/{did}/upgrade")
    suspend fun startFirmwareUpgrade(
        @Path("did") did: String,
        @Body request: EmptyRequestBody = EmptyRequestBody(),
    ): ApiResponse<FirmwareUpgradeResponse>

    /**
     * Progress is addressed by both the device id and an upgrade id, and each is substituted into
     * the path.
     */
    @GET("v1/devices/{did}/upgrade/progresses/{upgradeID}")
    suspend fun getUpgradeProgress(
        @Path("did") did: String,
        @Path("upgradeID") upgradeID: String,
    ): ApiResponse<UpgradeProgressResponse>

    /**
     * Unlike most calls here, the device id travels as a required query value rather than as a
     * path segment.
     */
    @GET("v1/share/invitations")
    suspend fun getDeviceShareInvitations(
        @Query("did") did: String,
        @Query("status") status: Int? = null,
        @Query("pageSize") pageSize: Int? = null,
        @Query("page") page: Int? = null,
    ): ApiResponse<Map<String, @JvmSuppressWildcards Any>>

    @GET("v1/share/invitations/{id}")
    suspend fun getDeviceShareInvitation(
        @Path("id") id: String,
    ): ApiResponse<Map<String, @JvmSuppressWildcards Any>>

    @POST("v1/share/invitations")
    suspend fun createDeviceShareInvitation(
        @Body request: DeviceShareInvitationCreateRequest,
    ): ApiResponse<Map<String, @JvmSuppressWildcards Any>>

    @PATCH("v1/share/invitations/{id}/accept")
    suspend fun acceptDeviceShareInvitation(
        @Path("id") id: String,
        @Body request: EmptyRequestBody = EmptyRequestBody(),
    ): ApiResponse<Map<String, @JvmSuppressWildcards Any>>

    @PATCH("v1/share/invitations/{id}/reject")
    suspend fun rejectDeviceShareInvitation(
        @Path("id") id: String,
        @Body request: EmptyRequestBody = EmptyRequestBody(),
    ): ApiResponse<Map<String, @JvmSuppressWildcards Any>>

    @GET("v1/toothbrush/devices/{did}/current-task")
    suspend fun getCurrentToothbrushTask(
        @Path("did") did: String,
    ): ApiResponse<Map<String, @JvmSuppressWildcards Any>>

    @POST("v1/toothbrush/devices/{did}/current-task/abort")
    suspend fun abortCurrentToothbrushTask(
        @Path("did") did: String,
        @Body request: EmptyRequestBody = EmptyRequestBody(),
    ): ApiResponse<Unit>

    @POST("v1/toothbrush/devices/{did}/tasks")
    suspend fun createToothbrushTask(
        @Path("did") did: String,
        @Body request: ToothbrushTaskCreateRequest,
    ): ApiResponse<Unit>

    @GET("v1/toothbrush/devices/{did}/tasks")
    suspend fun getToothbrushTaskHistory(
        @Path("did") did: String,
        @Query("page") page: Int? = null,
        @Query("pageSize") pageSize: Int? = null,
    ): ApiResponse<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Both dates are non-null, so they are always sent, and they are passed through as given with
     * no format conversion here.
     */
    @GET("v1/toothbrush/devices/{did}/records")
    suspend fun getToothbrushReports(
        @Path("did") did: String,
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String,
    ): ApiResponse<ToothbrushReportsData>

    @GET("v1/toothbrush/devices/{did}/rewards")
    suspend fun getToothbrushRewardRecords(
        @Path("did") did: String,
        @Query("page") page: Int? = null,
        @Query("pageSize") pageSize: Int? = null,
    ): ApiResponse<Map<String, @JvmSuppressWildcards Any>>

    /**
     * The Long task id is converted to its decimal string when it is substituted into the path.
     */
    @POST("v1/toothbrush/devices/{did}/rewards/{taskId}/get")
    suspend fun claimToothbrushReward(
        @Path("did") did: String,
        @Path("taskId") taskId: Long,
        @Body request: EmptyRequestBody = EmptyRequestBody(),
    ): ApiResponse<Unit>

    @GET("v1/toothbrush/devices/{did}/voice-packs")
    suspend fun getToothbrushVoicePacks(
        @Path("did") did: String,
    ): ApiResponse<Map<String, @JvmSuppressWildcards Any>>

    @PATCH("v1/toothbrush/devices/{did}/voice-pack")
    suspend fun updateToothbrushVoicePack(
        @Path("did") did: String,
        @Body request: ToothbrushVoicePackRequest,
    ): ApiResponse<Unit>

    @PATCH("v1/toothbrush/devices/{did}/brushhead-usage")
    suspend fun updateToothbrushBrushHeadUsage(
        @Path("did") did: String,
        @Body request: ToothbrushBrushHeadUsageRequest,
    ): ApiResponse<Unit>

    @PATCH("v1/toothbrush/devices/{did}/extrude-paste")
    suspend fun updateToothbrushExtrudePaste(
        @Path("did") did: String,
        @Body request: ToothbrushExtrudePasteRequest,
    ): ApiResponse<Unit>

    /**
     * As with the other empty-body calls, the default argument lets callers pass only the device
     * id.
     */
    @PATCH("v1/toothbrush/devices/{did}/factory-reset")
    suspend fun factoryResetToothbrush(
        @Path("did") did: String,
        @Body request: EmptyRequestBody = EmptyRequestBody(),
    ): ApiResponse<Unit>
}
