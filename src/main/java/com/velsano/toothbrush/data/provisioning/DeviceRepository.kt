package com.velsano.toothbrush.data.provisioning

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Takes a boolean, a number (nonzero means true), a consent word, or an object carrying one of the
 * listed keys. Anything else returns defaultValue.
 */
internal fun JsonElement?.parseConsentAccepted(defaultValue: Boolean): Boolean {
    if (this == null || isJsonNull) return defaultValue
    if (isJsonPrimitive) {
        val primitive: JsonPrimitive = asJsonPrimitive
        if (primitive.isBoolean) return primitive.asBoolean
        if (primitive.isNumber) return primitive.asInt != 0
        if (primitive.isString) return primitive.asString.toConsentBooleanOrNull() ?: defaultValue
    }
    if (!isJsonObject) return defaultValue
    // Key order is priority: the first key present decides, even if later keys disagree.
    return asJsonObject.firstConsentBoolean(
        "accepted",
        "isAccepted",
        "consented",
        "isConsented",
        "hasConsented",
        "allAgreed",
        "allAccepted",
        "latestAccepted",
        "latestConsented",
        "needConsent",
        "requiresConsent",
    ) ?: defaultValue
}

/**
 * Unknown words return null so the caller falls back to its default. For example, " Yes " trims
 * and lowercases to "yes", which gives true.
 */
private fun String.toConsentBooleanOrNull(): Boolean? {
    return when (trim().lowercase()) {
        "accepted", "agreed", "consented", "ok", "true", "yes", "1" -> true
        "rejected", "required", "false", "no", "0", "need_consent", "revoked" -> false
        else -> null
    }
}

private fun JsonObject.firstConsentBoolean(vararg keys: String): Boolean? {
    for (key in keys) {
        val value = get(key) ?: continue
        // An unreadable value parses as false, which reads as not accepted, or as accepted under
        // the inverted keys.
        val parsed = value.parseConsentAccepted(defaultValue = false)
        // "needConsent" / "requiresConsent" mean the opposite of accepted
        return if (key == "needConsent" || key == "requiresConsent") !parsed else parsed
    }
    return null
}
