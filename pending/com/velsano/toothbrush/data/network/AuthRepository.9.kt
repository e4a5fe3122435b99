package com.velsano.toothbrush.data.network

import com.velsano.toothbrush.i18n.localized
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

private const val GOOGLE_BIND_REQUIRED_CODE = "THIRDPARTYUSER_NOT_FOUND"

private const val NO_TOKEN_CODE = "NO_TOKEN"
private const val TAG = "AuthRepository"

internal fun ApiResponse<*>.resolveErrorCode(): String {
    // The text errCode wins, then state, then the numeric code. For example, errCode "" and state
    // "" with code 401 gives "401".
    return errCode.ifEmpty { state.ifEmpty { code.toString() } }
}

fun ApiResponse<*>.toApiException(defaultError: String, code: String = resolveErrorCode()): ApiException {
    return apiException(code = code, backendMessage = errorMessage, defaultError = defaultError)
}

fun apiException(
    code: String,
    backendMessage: String?,
    defaultError: String
): ApiException {
    // A blank backend message counts as absent. backendMessageOverride is true only when a
    // non-blank backend message is used.
    val resolvedBackendMessage = backendMessage?.takeIf { it.isNotBlank() }
    return ApiException(
        code,
        resolvedBackendMessage ?: defaultError,
        backendMessageOverride = resolvedBackendMessage != null
    )
}

fun networkRequestFailureMessage(): String = "网络请求失败，请稍后重试".localized()

internal fun CurrentUserProfile.merge(
    bindingStatus: ThirdPartyBindingStatus?
): CurrentUserProfile {
    if (bindingStatus == null) return this
    return copy(
        isWeChatBound = bindingStatus.isWeChatBound,
        isGoogleBound = bindingStatus.isGoogleBound,
        isFacebookBound = bindingStatus.isFacebookBound
    )
}

private fun JsonElement?.toBindingStatusOrNull(): ThirdPartyBindingStatus? {
    if (this == null || isJsonNull) return null
    if (isJsonObject) {
        // Explicit boolean flags take precedence over account lists. Accounts are scanned only
        // when no flag key is present.
        asJsonObject.toDirectBindingStatusOrNull()?.let { return it }
    }
    // An empty account list yields null instead of an all-false status.
    return extractThirdPartyAccounts()
        .takeIf { it.isNotEmpty() }
        ?.toBindingStatusOrNull()
}

private fun JsonElement.extractThirdPartyAccounts(): List<ThirdPartyUserAccount> {
    return when {
        isJsonArray -> asJsonArray.mapNotNull { element -> element.asThirdPartyUserAccountOrNull() }
        isJsonObject -> asJsonObject.extractThirdPartyAccounts()
        else -> emptyList()
    }
}

private fun JsonObject.extractThirdPartyAccounts(): List<ThirdPartyUserAccount> {
    val candidateArray = listOf(
        "subUsers",
        "items",
        "list",
        "records",
        "accounts",
        "thirdPartyUsers"
    ).firstNotNullOfOrNull { key ->
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { element ->
            element.asThirdPartyUserAccountOrNull()
        }
    }
    // The first listed key holding an array wins, even an empty one. With no such key, the object
    // itself is read as a single account.
    return candidateArray ?: listOfNotNull(asThirdPartyUserAccountOrNull())
}

private fun JsonObject.toDirectBindingStatusOrNull(): ThirdPartyBindingStatus? {
    val wechat = lookupBoolean("wechatBound", "weChatBound", "isWechatBound", "isWeChatBound")
    val google = lookupBoolean("googleBound", "isGoogleBound")
    val facebook = lookupBoolean("facebookBound", "isFacebookBound")
    // Null means no flag key was present, so the caller can fall back to accounts. A missing
    // single flag counts as false.
    if (wechat == null && google == null && facebook == null) {
        return null
    }
    return ThirdPartyBindingStatus(
        isWeChatBound = wechat ?: false,
        isGoogleBound = google ?: false,
        isFacebookBound = facebook ?: false
    )
}

private fun JsonElement.asThirdPartyUserAccountOrNull(): ThirdPartyUserAccount? {
    if (!isJsonObject) return null
    val obj = asJsonObject
    return ThirdPartyUserAccount(
        provider = obj.lookupString("provider", "name").orEmpty(),
        type = obj.lookupString("type").orEmpty(),
        platform = obj.lookupString("platform").orEmpty(),
        thirdPartyType = obj.lookupString("thirdPartyType", "third_party_type").orEmpty(),
        channel = obj.lookupString("channel").orEmpty()
    ).takeIf {
        // Objects with every field blank are dropped.
        it.provider.isNotBlank() ||
            it.type.isNotBlank() ||
            it.platform.isNotBlank() ||
            it.thirdPartyType.isNotBlank() ||
            it.channel.isNotBlank()
    }
}

private fun List<ThirdPartyUserAccount>.toBindingStatusOrNull(): ThirdPartyBindingStatus? {
    val providers = mapTo(mutableSetOf()) { it.normalizedProvider() }
        .filter { it.isNotBlank() }
        .toSet()
    // Accounts exist but none names a provider, so the binding state is unknown and null is
    // returned rather than an all-false status.
    if (isNotEmpty() && providers.isEmpty()) return null
    return ThirdPartyBindingStatus(
        isWeChatBound = providers.any { it.contains("wechat") || it.contains("weixin") || it == "wx" },
        isGoogleBound = providers.any { it.contains("google") },
        isFacebookBound = providers.any { it.contains("facebook") }
    )
}

private fun ThirdPartyUserAccount.normalizedProvider(): String {
    // The first non-blank field decides. For example, provider "" and type " Google" gives
    // "google".
    return listOf(
        provider,
        type,
        platform,
        thirdPartyType,
        channel
    ).firstOrNull { it.isNotBlank() }.orEmpty().trim().lowercase()
}

// Only the first key present in the object is considered, even if its value is null or blank.
private fun JsonObject.lookupString(vararg keys: String): String? {
    val value = keys.asSequence()
        .mapNotNull { key -> lookupElement(key) }
        .firstOrNull() ?: return null
    if (value.isJsonNull) return null
    return runCatching { value.asString }.getOrNull()?.takeIf { it.isNotBlank() }
}

// Accepts JSON booleans, numbers (non-zero is true) and common textual flags.
private fun JsonObject.lookupBoolean(vararg keys: String): Boolean? {
    val value = keys.asSequence()
        .mapNotNull { key -> lookupElement(key) }
        .firstOrNull() ?: return null
    if (value.isJsonNull) return null
    return runCatching {
        when {
            value.isJsonPrimitive && value.asJsonPrimitive.isBoolean -> value.asBoolean
            value.isJsonPrimitive && value.asJsonPrimitive.isNumber -> value.asInt != 0
            value.isJsonPrimitive && value.asJsonPrimitive.isString -> {
                // Unrecognised text gives null, not false.
                when (value.asString.trim().lowercase()) {
                    "1", "true", "yes", "y" -> true
                    "0", "false", "no", "n" -> false
                    else -> null
                }
            }
            else -> null
        }
    }.getOrNull()
}

internal fun JsonObject.lookupLong(vararg keys: String): Long? {
    return keys.asSequence()
        .mapNotNull { key -> lookupElement(key) }
        .firstOrNull()
        ?.toLongLike()
}

internal fun JsonObject.lookupInt(vararg keys: String): Int? {
    return lookupLong(*keys)?.toInt()
}

/**
 * A key holding JSON null still counts as present, so it ends the key search and the lookup yields
 * null.
 */
private fun JsonObject.lookupElement(key: String): JsonElement? = if (has(key)) get(key) else null

internal fun JsonObject.extractNotificationArray(): List<JsonElement> {
    val nested = listOf("notifications", "items", "list", "records", "rows", "products")
        .firstNotNullOfOrNull { key -> get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() }
    // An object with none of these keys holding an array gives an empty list.
    return nested.orEmpty()
}

// The payload may be a JSON object or a JSON-encoded string holding one.
private fun extractInvitationId(notification: JsonObject): String? {
    val payloadElement = notification.get("payload") ?: return null
    if (payloadElement.isJsonNull) return null
    val payloadObj = when {
        payloadElement.isJsonObject -> payloadElement.asJsonObject
        payloadElement.isJsonPrimitive && payloadElement.asJsonPrimitive.isString -> {
            val payloadStr = payloadElement.asString
            if (payloadStr.isBlank()) null
            else runCatching { JsonParser.parseString(payloadStr).asJsonObject }.getOrNull()
        }
        else -> null
    } ?: return null
    val dataElement = payloadObj.get("data") ?: return null
    if (!dataElement.isJsonObject) return null
    val dataObj = dataElement.asJsonObject
    val invitationIdElement = dataObj.get("invitationId") ?: dataObj.get("invitation_id")
    if (invitationIdElement == null || invitationIdElement.isJsonNull) return null
    return runCatching {
        if (invitationIdElement.isJsonPrimitive && invitationIdElement.asJsonPrimitive.isNumber) {
            // Numeric ids go through asLong before becoming text.
            invitationIdElement.asLong.toString()
        } else {
            invitationIdElement.asString
        }
    }.getOrNull()?.takeIf { it.isNotBlank() }
}

internal fun JsonElement.asUserNotificationOrNull(): UserNotification? {
    if (!isJsonObject) return null
    val obj = asJsonObject
    val id = obj.lookupString("id", "notificationId", "notification_id").orEmpty()
    // Notifications without an id are skipped.
    if (id.isBlank()) return null
    val readFromBoolean = obj.lookupBoolean("isRead", "read")
    // Status 2 marks a read notification.
    val readFromStatus = obj.lookupLong("status")?.let { it == 2L }
    return UserNotification(
        id = id,
        title = obj.lookupString("title", "name", "subject").orEmpty(),
        content = obj.lookupString("content", "body", "message", "description").orEmpty(),
        createdAt = obj.lookupString("createdAt", "createTime", "created_at", "time", "date").orEmpty(),
        isRead = readFromBoolean ?: (readFromStatus ?: false),
        type = obj.lookupInt("type", "category"),
        status = obj.lookupInt("status"),
        invitationId = extractInvitationId(obj) ?: obj.lookupString("invitationId", "invitation_id")
    )
}

private fun JsonElement.toLongLike(): Long? {
    if (isJsonNull) return null
    val element = this
    return runCatching {
        when {
            element.isJsonPrimitive && element.asJsonPrimitive.isNumber -> element.asLong
            // Text is trimmed before parsing. For example, " 42 " gives 42, and "4.2" fails and
            // gives null.
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> element.asString.trim().toLong()
            else -> null
        }
    }.getOrNull()
}

/**
 * Unknown or missing extensions default to JPEG.
 */
internal fun File.guessImageMimeType(): String {
    return when (extension.lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        else -> "image/jpeg"
    }
}
