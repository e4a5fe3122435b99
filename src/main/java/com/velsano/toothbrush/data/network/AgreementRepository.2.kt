package com.velsano.toothbrush.data.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.Response
import java.util.Locale

/**
 * Accepts booleans, numbers (non-zero is true), known words, or an object with a known key;
 * anything else yields defaultValue.
 */
internal fun JsonElement?.parseConsentAccepted(defaultValue: Boolean): Boolean {
    if (this == null || isJsonNull) return defaultValue
    return when {
        isJsonPrimitive -> {
            val primitive = asJsonPrimitive
            when {
                primitive.isBoolean -> primitive.asBoolean
                // asInt truncates, so 0.5 becomes 0 and counts as false.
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
 * Key order matters: the first key present decides, even when its value cannot be parsed.
 */
private fun JsonObject.firstConsentBoolean(vararg names: String): Boolean? {
    for (name in names) {
        val value = get(name) ?: continue
        val result = value.parseConsentAccepted(false)
        // These two keys mean the opposite, so a present but unreadable needConsent yields true.
        return if (name == "needConsent" || name == "requiresConsent") !result else result
    }
    return null
}

private fun String.toConsentBooleanOrNull(): Boolean? = when (trim().lowercase(Locale.ROOT)) {
    "1", "true", "yes", "ok", "accepted", "agreed", "consented" -> true
    "0", "false", "no", "required", "rejected", "need_consent", "revoked" -> false
    else -> null
}

internal fun ApiResponse<*>.resolveAgreementErrorCode(): String {
    // Falls back from errCode to state, then to a non-zero code; empty when none is set.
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
    // The error body can be read only once; malformed JSON gives null.
    return runCatching {
        gson.fromJson(json, ApiResponse::class.java).errorMessage.ifBlank { null }
    }.getOrNull()
}
