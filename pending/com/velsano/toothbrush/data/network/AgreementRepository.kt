package com.velsano.toothbrush.data.network

import com.google.gson.Gson
import retrofit2.HttpException

class AgreementRepository(
    private val api: AgreementApiService,
    private val gson: Gson = Gson()
) {
    suspend fun getAgreementH5(type: AgreementH5Type, region: String): Result<AgreementDocument> {
        return safeCall {
            val response = api.getAgreementH5(type.apiValue, region)
            // A non-2xx Response arrives here without throwing, so the status is checked
            // explicitly.
            if (!response.isSuccessful) {
                throw apiException(
                    code = response.code().toString(),
                    backend = parseAgreementBackendMessage(response, gson),
                    fallback = "获取协议内容失败"
                )
            }
            // A null body becomes an empty string and fails the blank check as INVALID_DATA.
            val rawContent = response.body()?.string()?.trim().orEmpty()
            if (rawContent.isBlank()) {
                throw ApiException(code = "INVALID_DATA", message = "协议内容为空")
            }
            parseAgreementContent(rawContent)
        }
    }

    suspend fun revokeAgreementAuthorization(): Result<Unit> {
        return safeCall {
            val response = api.revokeAgreementAuthorization()
            if (!response.isSuccess) {
                throw response.toApiException("取消授权失败", resolveAgreementErrorCode(response))
            }
        }
    }

    suspend fun checkAgreementConsent(): Result<Boolean> {
        return safeCall {
            val response = api.checkAgreementConsent()
            if (!response.isSuccess) {
                throw response.toApiException("检查协议授权失败", resolveAgreementErrorCode(response))
            }
            // True is passed as the default, so whenever the parser falls back to its default,
            // consent is reported as given.
            parseConsentAccepted(response.data, defaultValue = true)
        }
    }

    suspend fun consentAgreementAuthorization(): Result<Unit> {
        return safeCall {
            val response = api.consentAgreementAuthorization()
            if (!response.isSuccess) {
                throw response.toApiException("协议授权失败", resolveAgreementErrorCode(response))
            }
        }
    }

    // Runs the request and maps HTTP errors and other exceptions to a failed Result carrying an ApiException.
    private suspend fun <T> safeCall(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (throwable: HttpException) {
            val errorBody = throwable.response()?.errorBody()?.string()
            // An unparseable error body is ignored, leaving apiException with a null backend
            // message and the status-code fallback.
            val backendMsg = try {
                errorBody?.let { gson.fromJson(it, ApiResponse::class.java)?.errorMessage }
            } catch (e: Exception) {
                null
            }
            Result.failure(
                apiException(
                    code = throwable.code().toString(),
                    backend = backendMsg,
                    fallback = "请求失败 (${throwable.code()})"
                )
            )
        } catch (throwable: ApiException) {
            // Must stay ahead of the generic Exception catch, so ApiExceptions thrown inside the
            // block keep their own code and message instead of becoming NETWORK.
            Result.failure(throwable)
        } catch (throwable: Exception) {
            // Everything else, including parse errors from the block, is reported with code
            // NETWORK.
            Result.failure(ApiException("NETWORK", networkRequestFailureMessage()))
        }
    }
}
