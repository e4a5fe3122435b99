/*
 * Turns an Android Intent delivered from a push notification into a PushNavigationRequest naming
 * the screen to open, or null. Hints are gathered from three sources into NavigationArgs: the
 * intent extras, the intent's data Uri, and a raw payload string that may be JSON or a query
 * string. These are then merged with overlay. The merged target is normalized and matched against
 * a fixed set of route names. A target can also be derived from a Uri path or from a push type.
 */
package com.velsano.toothbrush.push

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.gson.JsonParser

object PushNavigationParser {
    /**
     * Returns null for a null intent, when no source yields any hint, or when the resolved target
     * is not a known route. For example, an unmapped push type with no explicit target ends in the
     * else branch.
     */
    fun parse(intent: Intent?): PushNavigationRequest? {
        if (intent == null) return null
        val fromExtras = NavigationArgs.fromBundle(intent.extras)
        val fromData = NavigationArgs.fromUri(intent.data)
        // The payload is taken from the extras when present, otherwise from the data Uri, so only
        // one payload string is ever parsed.
        val fromPayload = parsePayloadArgs(fromExtras.payload ?: fromData.payload)
        // Extras take precedence over the intent data, which takes precedence over the payload.
        val merged = fromPayload.overlay(fromData).overlay(fromExtras)
        // A payload on its own is not a hint, so an intent carrying only an unparseable payload
        // yields null.
        if (!merged.hasNavigationHints()) return null

        // Normalizing lets "Device-Goal " match "device_goal".
        return when (normalizeTarget(merged.target)) {
            "device_goal" -> PushNavigationRequest(
                PushDestination.DeviceGoal(merged.deviceId?.trim()?.ifBlank { null }),
            )
            "message_settings" -> PushNavigationRequest(
                PushDestination.MessageSettings,
            )
            "device_detail" -> PushNavigationRequest(
                PushDestination.DeviceDetail(merged.deviceId?.trim()?.ifBlank { null }),
            )
            "shared_devices" -> PushNavigationRequest(
                PushDestination.SharedDevices,
            )
            "messages" -> PushNavigationRequest(
                PushDestination.Messages,
            )
            "home" -> PushNavigationRequest(
                PushDestination.Home,
            )
            "message_detail" -> {
                // Missing ids become empty strings here and null in the destination.
                val messageId = merged.messageId?.trim().orEmpty()
                val invitationId = merged.invitationId?.trim().orEmpty()
                if (messageId.isNotBlank() || invitationId.isNotBlank()) {
                    PushNavigationRequest(
                        PushDestination.MessageDetail(
                            messageId = messageId.ifBlank { null },
                            invitationId = invitationId.ifBlank { null },
                        ),
                    )
                } else {
                    // With neither id present, the request falls back to the message list instead
                    // of a detail screen.
                    PushNavigationRequest(
                        PushDestination.Messages,
                    )
                }
            }
            else -> null
        }
    }

    /**
     * Returns empty args for a blank payload. Otherwise it tries a JSON object, then the key=value
     * query form, and finally keeps only the raw text in payload.
     */
    private fun parsePayloadArgs(payloadRaw: String?): NavigationArgs {
        val payloadCandidate = payloadRaw.orEmpty().trim().unwrapPayloadEnvelope()
        val normalizedPayload = payloadCandidate.normalizeEscapedJsonPayload()
        if (normalizedPayload.isBlank()) {
            return NavigationArgs()
        }
        // Only text that begins with "{" and ends with "}" is treated as JSON.
        if (normalizedPayload.startsWith("{") && normalizedPayload.endsWith("}")) {
            // If parsing fails or the root is not an object, the result keeps only the payload,
            // which carries no navigation hint.
            return runCatching {
                val obj = JsonParser.parseString(normalizedPayload).asJsonObject
                // Each field is looked up on the root object first, then on a nested "data" object
                // if that value is an object.
                val dataObj = obj.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                val pushType = obj.firstString(pushTypeKeys) ?: dataObj?.firstString(pushTypeKeys)
                NavigationArgs(
                    target = obj.firstString(targetKeys)
                        ?: dataObj?.firstString(targetKeys)
                        ?: toTargetFromPushType(pushType),
                    messageId = obj.firstString(messageIdKeys) ?: dataObj?.firstString(messageIdKeys),
                    invitationId = obj.firstString(invitationIdKeys) ?: dataObj?.firstString(invitationIdKeys),
                    deviceId = obj.firstString(deviceIdKeys) ?: dataObj?.firstString(deviceIdKeys),
                    pushType = pushType,
                    payload = normalizedPayload,
                )
            }.getOrDefault(NavigationArgs(payload = normalizedPayload))
        }
        // A payload such as "target=home&did=42" gets a fixed scheme and host prefixed, so its
        // keys become query parameters read by fromUri. The synthetic Uri has an empty path, so no
        // path-derived target or push type arises.
        if (normalizedPayload.contains('=')) {
            val synthesizedUri = Uri.parse("push://payload?$normalizedPayload")
            return NavigationArgs.fromUri(synthesizedUri).copy(payload = normalizedPayload)
        }
        return NavigationArgs(payload = normalizedPayload)
    }

    /**
     * Matching ignores case and surrounding whitespace, so "/Device-Detail" maps to
     * "device_detail"; unknown or null paths give null.
     */
    private fun toTargetFromPath(path: String?): String? {
        return when (path?.trim()?.lowercase()) {
            "/message-settings" -> "message_settings"
            "/device-detail" -> "device_detail"
            "/shared-devices" -> "shared_devices"
            "/home" -> "home"
            "/device-goal" -> "device_goal"
            "/messages" -> "messages"
            "/message-detail" -> "message_detail"
            else -> null
        }
    }

    /**
     * Push types are normalized first, so "Toothbrush-Task-Success" maps to "device_goal".
     */
    private fun toTargetFromPushType(pushType: String?): String? {
        return when (normalizeTarget(pushType)) {
            "toothbrush_task_reminder" -> "device_goal"
            "toothbrush_task_success" -> "device_goal"
            "toothbrush_task_failed" -> "device_goal"
            "toothbrush_brush_head_usage" -> "device_detail"
            "toothbrush_device_batty_low",
            "toothbrush_device_battery_low" -> "device_detail"
            "device_share_invitation" -> "message_detail"
            else -> null
        }
    }

    /**
     * Returns null for null input. Blank input becomes an empty string, which matches no route.
     */
    private fun normalizeTarget(target: String?): String? {
        return target?.trim()?.lowercase()?.replace('-', '_')
    }

    /**
     * In fromBundle and fromUri the list order sets priority: the first key with a non-blank value
     * wins, so the generic "id" is used only when no more specific message key is present.
     */
    private val targetKeys = listOf("target", "route", "screen", "page")
    private val pushTypeKeys = listOf("type", "pushType", "push_type", "event", "eventType", "event_type")
    private val messageIdKeys = listOf("messageId", "message_id", "notificationId", "notification_id", "id")
    private val invitationIdKeys = listOf("invitationId", "invitation_id")
    private val deviceIdKeys = listOf("did", "deviceId", "device_id", "toothbrushDid", "toothbrush_did")

    /**
     * Holds the hints from one source; a null field means that source supplied nothing for it.
     */
    private data class NavigationArgs(
        val target: String? = null,
        val messageId: String? = null,
        val invitationId: String? = null,
        val deviceId: String? = null,
        val pushType: String? = null,
        val payload: String? = null,
    ) {
        // Each field of other wins when non-null, otherwise this object's value is kept. For
        // example, payload target "home" overlaid with extras target "messages" gives "messages".
        fun overlay(other: NavigationArgs): NavigationArgs {
            return NavigationArgs(
                target = other.target ?: target,
                messageId = other.messageId ?: messageId,
                invitationId = other.invitationId ?: invitationId,
                deviceId = other.deviceId ?: deviceId,
                pushType = other.pushType ?: pushType,
                payload = other.payload ?: payload,
            )
        }

        // Any one non-blank field other than payload is enough.
        fun hasNavigationHints(): Boolean = !target.isNullOrBlank() ||
            !messageId.isNullOrBlank() ||
            !invitationId.isNullOrBlank() ||
            !deviceId.isNullOrBlank() ||
            !pushType.isNullOrBlank()

        companion object {
            fun fromBundle(bundle: Bundle?): NavigationArgs {
                if (bundle == null) return NavigationArgs()
                // With no target key present, the target is derived from the push type, e.g. type
                // "toothbrush_brush_head_usage" gives "device_detail".
                val pushType = pushTypeKeys.firstNotNullOfOrNull { key -> bundle.getString(key)?.takeUnless { it.isBlank() } }
                return NavigationArgs(
                    target = targetKeys.firstNotNullOfOrNull { key -> bundle.getString(key)?.takeUnless { it.isBlank() } }
                        ?: toTargetFromPushType(pushType),
                    messageId = messageIdKeys.firstNotNullOfOrNull { key -> bundle.getString(key)?.takeUnless { it.isBlank() } },
                    invitationId = invitationIdKeys.firstNotNullOfOrNull { key -> bundle.getString(key)?.takeUnless { it.isBlank() } },
                    deviceId = deviceIdKeys.firstNotNullOfOrNull { key -> bundle.getString(key)?.takeUnless { it.isBlank() } },
                    pushType = pushType,
                    payload = bundle.getString("payload")?.takeUnless { it.isBlank() },
                )
            }

            // The target comes from a query key first, then the path route, then the push type.
            // The push type falls back to the path with its slashes trimmed, so
            // "/toothbrush_task_failed" yields target "device_goal". A route path such as "/home"
            // also becomes push type "home".
            fun fromUri(uri: Uri?): NavigationArgs {
                if (uri == null) return NavigationArgs()
                val pathTarget = toTargetFromPath(uri.path)
                val pathPushType = uri.path?.trim('/')?.takeUnless { it.isBlank() }
                val pushType = pushTypeKeys.firstNotNullOfOrNull { key -> uri.getQueryParameter(key)?.takeUnless { it.isBlank() } }
                    ?: pathPushType
                return NavigationArgs(
                    target = targetKeys.firstNotNullOfOrNull { key -> uri.getQueryParameter(key)?.takeUnless { it.isBlank() } }
                        ?: (pathTarget ?: toTargetFromPushType(pushType)),
                    messageId = messageIdKeys.firstNotNullOfOrNull { key -> uri.getQueryParameter(key)?.takeUnless { it.isBlank() } },
                    invitationId = invitationIdKeys.firstNotNullOfOrNull { key -> uri.getQueryParameter(key)?.takeUnless { it.isBlank() } },
                    deviceId = deviceIdKeys.firstNotNullOfOrNull { key -> uri.getQueryParameter(key)?.takeUnless { it.isBlank() } },
                    pushType = pushType,
                    payload = uri.getQueryParameter("payload")?.takeUnless { it.isBlank() },
                )
            }
        }
    }
}
