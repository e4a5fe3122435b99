/*
 * Turns a push payload string into a wake or sleep message, accepting JSON, a key=value query
 * string or a bare type name. Each format yields a push type and device id by trying the alias key
 * lists in order and keeping the first match. The type is then compared with two fixed targets.
 */
package com.velsano.toothbrush.push

import android.net.Uri
import com.google.gson.JsonParser

object PushTransparentMessageParser {
    private val pushTypeKeys = listOf(
        "type",
        "pushType",
        "push_type",
        "event",
        "eventType",
        "event_type",
    )

    private val deviceIdKeys = listOf(
        "did",
        "deviceId",
        "device_id",
        "toothbrushDid",
        "toothbrush_did",
    )

    fun parsePayload(payload: String?): PushTransparentMessage? {
        val normalizedPayload = payload.orEmpty()
            .trim()
            .unwrapPayloadEnvelope()
            .normalizeEscapedJsonPayload()
        // Null, empty or whitespace-only input ends here with null.
        if (normalizedPayload.isBlank()) return null

        // Braces at both ends select JSON, any other text containing '=' is read as a query, and
        // anything else is taken whole as the type.
        val transparentArgs = when {
            normalizedPayload.startsWith("{") && normalizedPayload.endsWith("}") -> normalizedPayload.parseJsonArgs()
            // Payload given as a key=value query string
            normalizedPayload.contains('=') -> Uri.parse("push://payload?$normalizedPayload").let { uri ->
                TransparentArgs(
                    pushType = pushTypeKeys.firstNotNullOfOrNull { key ->
                        uri.getQueryParameter(key)?.takeIf(String::isNotBlank)
                    },
                    deviceId = deviceIdKeys.firstNotNullOfOrNull { key ->
                        uri.getQueryParameter(key)?.takeIf(String::isNotBlank)
                    },
                )
            }

            else -> TransparentArgs(pushType = normalizedPayload)
        }

        // A missing or unknown type gives null, so the manager emits nothing.
        return when (transparentArgs.pushType.normalizeTarget()) {
            "toothbrush_device_wake" -> PushTransparentMessage.DeviceWake(transparentArgs.deviceId)

            "toothbrush_device_sleep" -> PushTransparentMessage.DeviceSleep(transparentArgs.deviceId)

            else -> null
        }
    }

    /**
     * Malformed JSON or a non-object root throws, and runCatching turns that into empty args,
     * which then map to null.
     */
    private fun String.parseJsonArgs(): TransparentArgs = runCatching {
        val root = JsonParser.parseString(this).asJsonObject
        // The nested data object is consulted for each field only when the root yields nothing for
        // it.
        val data = root.get("data")?.takeIf { !it.isJsonNull && it.isJsonObject }?.asJsonObject
        TransparentArgs(
            pushType = root.firstString(pushTypeKeys) ?: data?.firstString(pushTypeKeys),
            deviceId = root.firstString(deviceIdKeys) ?: data?.firstString(deviceIdKeys),
        )
    }.getOrDefault(TransparentArgs())

    private data class TransparentArgs(
        val pushType: String? = null,
        val deviceId: String? = null,
    )
}
