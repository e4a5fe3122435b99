/*
 * Loads and saves the user's notification switches through the API service and returns each
 * outcome as a Result. Both public calls run inside safeCall, which turns HTTP errors,
 * backend-reported failures and other exceptions into failed Results but lets coroutine
 * cancellation escape.
 */
package com.velsano.toothbrush.data.network

import com.google.gson.Gson
import retrofit2.HttpException
import kotlin.coroutines.cancellation.CancellationException

class UserNotifyRepository(
    private val api: UserNotifyApiService,
    private val gson: Gson = Gson()
) {
    suspend fun getNotifySettings(): Result<UserNotifySettings> = safeCall {
        val response = api.getCurrentUser()
        val payload = response.data
        // A success flag with no data still counts as a failure, because there is nothing to read
        // the settings from.
        if (!response.isSuccess || payload == null) {
            throw response.toApiException("获取消息设置失败", response.resolveNotifyErrorCode())
        }
        payload.extractNotifySettings()
    }

    suspend fun updateNotifySettings(settings: UserNotifySettings): Result<UserNotifySettings> = safeCall {
        val response = api.updateUserNotify(settings.toRequest())
        if (!response.isSuccess) {
            throw response.toApiException("修改消息设置失败", response.resolveNotifyErrorCode())
        }
        // When the reply has data, any flag it lacks keeps the value just sent; with no data the
        // sent settings are returned unchanged.
        response.data?.extractNotifySettings(defaultValue = settings) ?: settings
    }

    // Wraps the call in a Result; HTTP errors use the backend's error message when the body can be parsed.
    private suspend fun <T> safeCall(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (httpException: HttpException) {
            val body = httpException.response()?.errorBody()?.string()
            val backendMessage = body?.let {
                try {
                    gson.fromJson(it, ApiResponse::class.java).errorMessage
                } catch (_: Exception) {
                    null
                }
            }
            Result.failure(
                apiException(httpException.code().toString(), backendMessage, "请求失败 (${httpException.code()})")
            )
        } catch (exception: ApiException) {
            Result.failure(exception)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            Result.failure(ApiException("NETWORK", networkRequestFailureMessage()))
        }
    }
}
