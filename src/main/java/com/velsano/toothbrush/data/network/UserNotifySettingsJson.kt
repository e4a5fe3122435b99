/*
 * Converts notification settings into the request body and reads them back from loosely typed JSON
 * replies, taking any missing or unreadable flag from a default.
 */
package com.velsano.toothbrush.data.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal fun UserNotifySettings.toRequest(): UserNotifySettingsRequest {
    return UserNotifySettingsRequest(
        enableActivity = enableActivity,
        enableSystem = enableSystem,
        enableShare = enableShare
    )
}

internal fun JsonObject.extractNotifySettings(
    defaultValue: UserNotifySettings = UserNotifySettings()
): UserNotifySettings {
    // Flags may sit in a nested "notify" object or directly on the reply; a "notify" value that is
    // not an object falls back to the top level.
    val notifySettings = this.get("notify")
        ?.takeIf { it.isJsonObject }
        ?.asJsonObject
        ?: this

    return UserNotifySettings(
        enableActivity = notifySettings.findBoolean("enableActivity") ?: defaultValue.enableActivity,
        enableSystem = notifySettings.findBoolean("enableSystem") ?: defaultValue.enableSystem,
        enableShare = notifySettings.findBoolean("enableShare") ?: defaultValue.enableShare
    )
}

private fun JsonObject.findBoolean(key: String): Boolean? {
    val element = this.get(key) ?: return null
    return element.toBooleanOrNull()
}

// Accepts booleans, numbers (non-zero is true) and common textual flags.
private fun JsonElement.toBooleanOrNull(): Boolean? {
    if (isJsonNull) return null
    if (!isJsonPrimitive) return null

    val primitive = asJsonPrimitive
    return when {
        primitive.isBoolean -> primitive.asBoolean
        // Any non-zero number means on, so 2 reads as true and 0 as false.
        primitive.isNumber -> primitive.asInt != 0
        // Text is trimmed and lower-cased first, so " Yes " gives true; an unknown word gives
        // null, and the default is used.
        primitive.isString -> when (primitive.asString.trim().lowercase()) {
            "1", "true", "yes", "on", "enabled" -> true
            "0", "false", "no", "off", "disabled" -> false
            else -> null
        }

        else -> null
    }
}

/**
 * Prefers a non-blank errCode, then a non-blank state, then a non-zero code: errCode "", state
 * null and code 404 give "404", and if none qualify the result is an empty string.
 */
internal fun ApiResponse<*>.resolveNotifyErrorCode(): String =
    errCode?.takeIf { it.isNotBlank() }
        ?: state?.takeIf { it.isNotBlank() }
        ?: code?.takeIf { it != 0 }?.toString()
        ?: ""
