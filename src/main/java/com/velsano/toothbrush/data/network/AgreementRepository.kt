/*
 * Wraps the agreement endpoints of AgreementApiService in suspend calls that return Result. Each
 * public method runs its request inside safeCall, which turns HTTP errors, ApiException thrown for
 * unsuccessful responses and other exceptions into Result.failure, but rethrows cancellation.
 * Consent answers go through parseConsentAccepted, which accepts booleans, numbers, strings or
 * objects. Agreement text is read as a raw body and then treated as either a URL or HTML.
 */
package com.velsano.toothbrush.data.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

class AgreementRepository(
    private val api: AgreementApiService,
    private val gson: Gson = Gson()
) {
    suspend fun getAgreementH5(type: AgreementH5Type, region: String): Result<AgreementDocument> {
        return safeCall {
            val response = api.getAgreementH5(type.apiValue, region)
            if (!response.isSuccessful) {
                throw apiException(
                    code = response.code().toString(),
                    backendMessage = response.parseAgreementBackendMessage(gson),
                    defaultError = "获取协议内容失败"
                )
            }
            // A null body becomes an empty string, so it fails the blank check below with
            // INVALID_DATA instead of a null error.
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
                throw response.toApiException("取消授权失败", response.resolveAgreementErrorCode())
            }
        }
    }

    suspend fun checkAgreementConsent(): Result<Boolean> {
        return safeCall {
            val response = api.checkAgreementConsent()
            if (!response.isSuccess) {
                throw response.toApiException("检查协议授权失败", response.resolveAgreementErrorCode())
            }
            // Missing or JSON-null data counts as consented, so requiresLatestAgreementConsent
            // returns false in that case.
            response.data.parseConsentAccepted(defaultValue = true)
        }
    }

    suspend fun consentAgreementAuthorization(): Result<Unit> {
        return safeCall {
            val response = api.consentAgreementAuthorization()
            if (!response.isSuccess) {
                throw response.toApiException("协议授权失败", response.resolveAgreementErrorCode())
            }
        }
    }

    /** True when the server says the latest agreement still needs the user's consent; false on any failure. */
    suspend fun requiresLatestAgreementConsent(): Boolean = checkAgreementConsent().getOrNull() == false

    // Runs the request and maps HTTP errors and other exceptions to a failed Result carrying an ApiException.
    private suspend fun <T> safeCall(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (throwable: HttpException) {
            val errorBody = throwable.response()?.errorBody()?.string()
            // A malformed or absent error body only loses the backend message; the HTTP code is
            // still reported.
            val backendMsg = try {
                errorBody?.let { gson.fromJson(it, ApiResponse::class.java)?.errorMessage }
            } catch (e: Exception) {
                null
            }
            Result.failure(
                apiException(
                    code = throwable.code().toString(),
                    backendMessage = backendMsg,
                    defaultError = "请求失败 (${throwable.code()})"
                )
            )
        } catch (throwable: ApiException) {
            // An ApiException thrown inside the block passes through unchanged, keeping its own
            // code and message.
            Result.failure(throwable)
        } catch (throwable: CancellationException) {
            // This must come before the generic Exception catch, because CancellationException is
            // itself an Exception and would otherwise become a NETWORK failure that swallows
            // coroutine cancellation.
            throw throwable
        } catch (throwable: Exception) {
            Result.failure(ApiException("NETWORK", networkRequestFailureMessage()))
        }
    }
}

/**
 * Maps loosely typed consent data to a Boolean, using defaultValue for null, unknown strings,
 * arrays and objects without a known key. For example, 1 gives true, " Agreed " gives true, and
 * 0.5 gives false because asInt truncates it to 0.
 */
internal fun JsonElement?.parseConsentAccepted(defaultValue: Boolean): Boolean {
    if (this == null || isJsonNull) return defaultValue
    return when {
        isJsonPrimitive -> {
            val primitive = asJsonPrimitive
            when {
                primitive.isBoolean -> primitive.asBoolean
                primitive.isNumber -> primitive.asInt != 0
                primitive.isString -> primitive.asString.toConsentBooleanOrNull() ?: defaultValue
                else -> defaultValue
            }
        }
        isJsonObject -> {
            val objectValue = asJsonObject
            objectValue.firstConsentBoolean(
                "accepted", "isAccepted", "consented", "isConsented", "hasConsented",
                "allAgreed", "allAccepted", "latestAccepted", "latestConsented",
                "needConsent", "requiresConsent",
            ) ?: defaultValue
        }
        else -> defaultValue
    }
}

/**
 * Only the first listed key present in the object decides the result, and its value is parsed with
 * a false default. needConsent and requiresConsent are inverted, so {"needConsent":"1"} gives
 * false. An explicit JSON null also stops the search.
 */
private fun JsonObject.firstConsentBoolean(vararg names: String): Boolean? {
    for (name in names) {
        val value = get(name) ?: continue
        val result = value.parseConsentAccepted(false)
        return if (name == "needConsent" || name == "requiresConsent") !result else result
    }
    return null
}

/**
 * Locale.ROOT keeps lowercasing independent of the device locale. Any other string returns null,
 * so the caller uses its default.
 */
private fun String.toConsentBooleanOrNull(): Boolean? = when (trim().lowercase(Locale.ROOT)) {
    "1", "true", "yes", "ok", "accepted", "agreed", "consented" -> true
    "0", "false", "no", "required", "rejected", "need_consent", "revoked" -> false
    else -> null
}

internal fun ApiResponse<*>.resolveAgreementErrorCode(): String {
    // Falls back from errCode to state to a non-zero numeric code. For example, errCode "" with
    // state "" and code 401 gives "401", and code 0 gives "".
    return errCode.ifBlank { state.ifBlank { code.takeIf { it != 0 }?.toString().orEmpty() } }
}

internal fun parseAgreementContent(raw: String): AgreementDocument {
    val text = raw.trim()
    return if (text.startsWith("http://") || text.startsWith("https://")) {
        AgreementDocument(url = text)
    } else {
        AgreementDocument(html = text)
    }
}

internal fun Response<ResponseBody>.parseAgreementBackendMessage(gson: Gson): String? {
    val json = errorBody()?.string().orEmpty()
    if (json.isBlank()) return null
    return runCatching {
        // Any parse failure, or a blank errorMessage, yields null so callers fall back to their
        // default text.
        gson.fromJson(json, ApiResponse::class.java).errorMessage.ifBlank { null }
    }.getOrNull()
}
