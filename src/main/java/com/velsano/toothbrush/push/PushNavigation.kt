/*
 * Extensions that clean push payload text before parsing: target normalization, quote unescaping,
 * first-usable-key lookup and query-string unwrapping.
 */
package com.velsano.toothbrush.push

import android.net.Uri
import com.google.gson.JsonObject
import java.util.Locale

/**
 * Example: " Device-Goal " becomes "device_goal", which equals targetDeviceGoal.
 */
internal fun String?.normalizeTarget(): String? = this?.trim()?.lowercase(Locale.ROOT)?.replace('-', '_')

/**
 * Only text that begins with an escaped quote right after { or [ is unescaped, so ordinary JSON
 * passes through unchanged.
 */
internal fun String.normalizeEscapedJsonPayload(): String =
    if (startsWith("{\\\"") || startsWith("[\\\"")) {
        replace("\\\"", "\"")
    } else {
        this
    }

/**
 * Key order sets priority: the first key holding a non-blank string, number or boolean wins, while
 * objects, arrays and nulls are skipped.
 */
internal fun JsonObject.firstString(keys: List<String>): String? {
    keys.forEach { key ->
        val value = get(key)
        if (value != null && !(value.isJsonNull) && value.isJsonPrimitive) {
            val primitive = value.asJsonPrimitive
            val str =
                when {
                    primitive.isString -> primitive.asString
                    primitive.isNumber -> primitive.asNumber.toString()
                    primitive.isBoolean -> primitive.asBoolean.toString()
                    else -> null
                }
            if (!str.isNullOrBlank()) return str
        }
    }
    return null
}

internal fun String.unwrapPayloadEnvelope(): String {
    val trimmed = trim()
    if (trimmed.startsWith("{")) return trimmed
    if (!trimmed.contains('=')) return trimmed

    // Query-string style payloads are parsed by wrapping them in a dummy URI.
    val fakeUri = Uri.parse("push://payload?$trimmed")
    // Example: "a=1&payload=xyz" yields "xyz"; without a non-blank payload or S.payload parameter,
    // the trimmed text is returned.
    return fakeUri.getQueryParameter(PushNavigationContract.extraPayload)?.takeIf { it.isNotBlank() }
        ?: fakeUri.getQueryParameter("S.payload")?.takeIf { it.isNotBlank() }
        ?: trimmed
}
