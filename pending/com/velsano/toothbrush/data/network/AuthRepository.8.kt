package com.velsano.toothbrush.data.network

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.HttpException

// Repository for account data: third-party binding status lookup, parsing of the current user
// profile and notification list, field lookups in JSON payloads, and the wrapper that turns
// API calls into results.
class AuthRepository(context: Context, apiService: AuthApiService) {
    internal val api: AuthApiService = apiService
    private val gson: Gson = GsonProvider.gson
    private val tokenManager = TokenManager(context.applicationContext)

    private suspend fun fetchThirdPartyBindingStatus(): ThirdPartyBindingStatus? {
        // Any failure, including a failed envelope, yields null instead of throwing.
        return runCatching {
            val envelope = api.getThirdPartyUsers()
            if (!envelope.isSuccess()) null else toBindingStatusOrNull(envelope.data)
        }.getOrNull()
    }

    private fun parseCurrentUserProfile(payload: JsonObject): CurrentUserProfile {
        val userId = findString(payload, "id", "userId", "user_id", "uid").orEmpty()
        // Only a non-blank id is stored, so an empty id never overwrites a saved one.
        if (userId.isNotBlank()) {
            tokenManager.saveUserId(userId)
            tokenManager.savePushExternalId(userId)
        }
        return CurrentUserProfile(
            id = userId,
            nickname = findString(payload, "nickname", "name").orEmpty(),
            avatar = findString(payload, "avatar", "avatarUrl", "avatarURI", "avatarUri").orEmpty(),
            birthday = findString(payload, "birthday", "birthDay").orEmpty(),
            gender = findString(payload, "gender", "sex").orEmpty(),
            phone = findString(payload, "phone", "phoneNumber", "mobile", "mobilePhone").orEmpty(),
            email = findString(payload, "email", "mail").orEmpty(),
            wechatBound = findBoolean(payload, "wechatBound", "weChatBound", "isWechatBound", "isWeChatBound")
                ?: hasBoundAccount(payload, "wechatUser", "weChatUser"),
            googleBound = findBoolean(payload, "googleBound", "isGoogleBound")
                ?: hasBoundAccount(payload, "googleUser"),
            facebookBound = findBoolean(payload, "facebookBound", "isFacebookBound")
                ?: hasBoundAccount(payload, "facebookUser")
        )
    }

    private fun parseUserNotificationList(payload: JsonObject): UserNotificationListResponse {
        val items = extractNotificationArray(payload)
            .mapNotNull { element -> asUserNotificationOrNull(element) }

        // Page size falls back to the item count, then to 20, so it is never zero when it is
        // derived. For example, 45 items at page size 20 gives (45 + 19) / 20 = 3 pages.
        val pageSize = lookupInt(payload, "pageSize", "size") ?: items.size.takeIf { it > 0 } ?: 20
        val page = lookupInt(payload, "page", "pageNum", "currentPage") ?: 1
        val totalNum = lookupLong(payload, "totalNum", "total", "count") ?: items.size.toLong()
        val totalPages = lookupInt(payload, "totalPages", "pages") ?: if (totalNum == 0L) {
            0
        } else {
            ((totalNum + pageSize - 1) / pageSize).toInt()
        }

        return UserNotificationListResponse(
            list = items,
            pageSize = pageSize,
            page = page,
            totalNum = totalNum,
            totalPages = totalPages
        )
    }

    private fun findString(obj: JsonObject, vararg keys: String): String? {
        // The first key present wins even when its value is null or blank, in which case later
        // keys are not tried and the result is null.
        return keys.asSequence()
            .mapNotNull { getValidElement(obj, it) }
            .firstOrNull()
            ?.let { element ->
                when {
                    element.isJsonNull -> null
                    else -> runCatching { element.asString }.getOrNull()?.takeIf { it.isNotBlank() }
                }
            }
    }

    private fun findBoolean(obj: JsonObject, vararg keys: String): Boolean? {
        // The first key present decides the result. Numbers are true when nonzero, and strings
        // that are not recognized yield null.
        return keys.asSequence()
            .mapNotNull { getValidElement(obj, it) }
            .firstOrNull()
            ?.let { element ->
                when {
                    element.isJsonNull -> null
                    else -> runCatching {
                        when {
                            element.isJsonPrimitive && element.asJsonPrimitive.isBoolean -> element.asBoolean
                            element.isJsonPrimitive && element.asJsonPrimitive.isNumber -> element.asInt != 0
                            element.isJsonPrimitive && element.asJsonPrimitive.isString -> when (element.asString.trim().lowercase()) {
                                "true", "1", "yes", "y" -> true
                                "false", "0", "no", "n" -> false
                                else -> null
                            }
                            else -> null
                        }
                    }.getOrNull()
                }
            }
    }

    /**
     * The account counts as bound if any key holds a non-empty object, array or string, or true.
     * Any number counts as bound.
     */
    private fun hasBoundAccount(obj: JsonObject, vararg keys: String): Boolean {
        return keys.any { key ->
            val element = getValidElement(obj, key)
            when {
                element == null -> false
                element.isJsonNull -> false
                element.isJsonObject -> element.asJsonObject.entrySet().isNotEmpty()
                element.isJsonArray -> element.asJsonArray.size() > 0
                element.isJsonPrimitive && element.asJsonPrimitive.isString -> element.asString.isNotBlank()
                element.isJsonPrimitive && element.asJsonPrimitive.isBoolean -> element.asBoolean
                else -> true
            }
        }
    }

    private fun getValidElement(obj: JsonObject, key: String): JsonElement? {
        // An explicit JSON null comes back as JsonNull rather than Kotlin null, so callers check
        // isJsonNull separately.
        return if (obj.has(key)) obj.get(key) else null
    }

    private suspend fun <T> safeApiCall(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: HttpException) {
            val errorBody = e.parseErrorEnvelope()
            // A non-blank code from the error body takes priority. Otherwise the HTTP status is
            // used, for example "404".
            val code = errorBody?.let(::resolveErrorCode)?.takeIf { it.isNotBlank() } ?: e.code().toString()
            val message = errorBody?.errorMessage
            Result.failure(apiException(code, message, "请求失败 (${e.code()})"))
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(ApiException("NETWORK", networkRequestFailureMessage()))
        }
    }

    private fun HttpException.parseErrorEnvelope(): ApiResponse<*>? {
        return try {
            response()?.errorBody()?.string()?.let { raw ->
                gson.fromJson(raw, ApiResponse::class.java)
            }
        } catch (_: Exception) {
            null
        }
    }

}
