/*
 * Declares the Retrofit endpoints for fetching agreement pages and for checking, granting and
 * revoking the user's agreement consent.
 */
package com.velsano.toothbrush.data.network

import com.google.gson.JsonElement
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AgreementApiService {

    /**
     * Returns the raw Response body rather than an ApiResponse; a null region leaves the query
     * parameter out.
     */
    @GET("v1/agreements/h5")
    suspend fun getAgreementH5(
        @Query("type") type: String,
        @Query("region") region: String?
    ): Response<ResponseBody>

    @GET("v1/user/agreements/consent")
    suspend fun checkAgreementConsent(): ApiResponse<JsonElement?>

    @POST("v1/user/agreements/consent")
    suspend fun consentAgreementAuthorization(): ApiResponse<JsonElement?>

    @POST("v1/user/agreements/revoke")
    suspend fun revokeAgreementAuthorization(): ApiResponse<JsonElement?>
}
