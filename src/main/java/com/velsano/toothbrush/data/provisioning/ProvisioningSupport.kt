/*
 * Stateless helpers for provisioning a toothbrush: they pick the factory-reset flag, give the
 * local UTC offset and error text, turn SSIDs into prefixes, and check key-exchange responses. The
 * largest part decides readiness from a loosely structured status map in three tiers: explicit
 * boolean flags, then status strings, then whether any battery or brush-head number is present.
 * Each tier searches the whole nested tree of maps and lists through searchValueByKey. Keys are
 * compared after normalizeLookupKey, so spelling variants match one entry.
 */
package com.velsano.toothbrush.data.provisioning

import java.util.Locale
import java.util.TimeZone

/**
 * Returns an int flag of 1 or 0. Any device value other than exactly 1, including null, defers to
 * the binding check: (null, true) gives 0 and (0, false) gives 1.
 */
fun resolveFactoryResetForConfig(deviceFactoryReset: Int?, isBoundToCurrentUser: Boolean): Int {
    // A factory reset reported by the device always wins; otherwise only a device
    // not bound to the current user is reset.
    if (deviceFactoryReset == 1) return 1
    return if (isBoundToCurrentUser) 0 else 1
}

/**
 * TimeZone.getOffset includes daylight saving at the given instant, so UTC+8 gives 28800000 ms,
 * which becomes 28800. The defaults can be replaced with a fixed instant and zone.
 */
fun currentTimezoneOffsetSeconds(
    nowMillis: Long = System.currentTimeMillis(),
    timeZone: TimeZone = TimeZone.getDefault()
): Int {
    return timeZone.getOffset(nowMillis) / 1000
}

/**
 * Only code "-4" gets a specific hint. Any other code is placed inside a generic message.
 */
internal fun keyExchangeErrorMessage(code: String): String {
    return when (code) {
        "-4" -> "设备拒绝握手（错误码 -4），请确认设备已进入配网模式且当前握手协议与固件匹配"
        else -> "密钥交换失败，设备错误码: $code"
    }
}

private val SoftApSsidFamilyPrefix = "ino-Toothbrush"
private val SoftApSsidPrefix = "$SoftApSsidFamilyPrefix-"
/**
 * Matches case-insensitively. The greedy middle group keeps everything before the last hyphen and
 * four alphanumerics, so "ino-Toothbrush-T1-X-A9F3" gives group 1 "T1-X".
 */
private val DeviceSsidPattern = Regex("^$SoftApSsidFamilyPrefix-(.+)-([A-Za-z0-9]{4})$", RegexOption.IGNORE_CASE)

fun String.toSoftApPrefix(): String {
    val normalized = trim()
    // Blank input yields the bare family prefix with no trailing hyphen.
    if (normalized.isBlank()) return SoftApSsidFamilyPrefix

    val devicePrefixMatch = DeviceSsidPattern.matchEntire(normalized)
    if (devicePrefixMatch != null) {
        // Drops the four-character suffix and writes the prefix in canonical case:
        // "INO-TOOTHBRUSH-T1-A9F3" becomes "ino-Toothbrush-T1".
        return "$SoftApSsidPrefix${devicePrefixMatch.groupValues[1]}"
    }

    // Input that already has the prefix, in any case, is returned trimmed but not uppercased. Any
    // other input is treated as a model: " t1 " becomes "ino-Toothbrush-T1".
    return if (normalized.startsWith(SoftApSsidPrefix, ignoreCase = true)) {
        normalized
    } else {
        "$SoftApSsidPrefix${normalized.uppercase(Locale.ROOT)}"
    }
}

fun Map<String, Any?>.isProvisioningReady(): Boolean {
    val explicitFlags = listOf(
        "isOnline",
        "is_online",
        "online",
        "connected",
        "isConnected",
        "activated",
        "isActivated",
        "provisioned",
        "isProvisioned",
        "bound",
        "isBound"
    )

    // The first key in list order that yields a boolean decides, so {"online": false, "status":
    // "ok"} returns false without looking at status.
    findBooleanValue(*explicitFlags.toTypedArray())?.let { return it }

    val explicitStatuses = listOf(
        "status",
        "state",
        "deviceStatus",
        "device_state",
        "connectionStatus",
        "connection_state",
        "netStatus",
        "net_state",
        "provisionStatus",
        "provision_state"
    )

    // Any String found here is final. An unknown value such as "pending" returns false and does
    // not fall through to the battery check.
    findStringValue(*explicitStatuses.toTypedArray())?.let {
        val normalized = it.trim().lowercase(Locale.ROOT)
        return normalized in setOf(
            "online",
            "connected",
            "ready",
            "active",
            "activated",
            "provisioned",
            "bound",
            "success",
            "ok"
        )
    }

    // Only the presence of a parsable number matters, so a battery of 0 still counts as ready. An
    // empty map returns false.
    return findIntValue(
        "batteryPercent",
        "battery_percent",
        "battery",
        "batteryLevel",
        "battery_level",
        "power",
        "electricity",
        "soc",
        "batteryStatus",
        "battery_status",
        "brushHeadUsageDays",
        "brushHeadUsedDays",
        "brush_head_used_days",
        "brushHeadRemainingDays",
        "brush_head_remaining_days"
    ) != null
}

/**
 * Key order is priority: the whole tree is searched for one key before the next is tried. A value
 * that cannot be converted is skipped.
 */
private fun Map<String, Any?>.findBooleanValue(vararg keys: String): Boolean? {
    keys.forEach { key ->
        asBooleanOrNull(findValueByKey(key))?.let { return it }
    }
    return null
}

private fun Map<String, Any?>.findStringValue(vararg keys: String): String? {
    keys.forEach { key ->
        asStringOrNull(findValueByKey(key))?.let { return it }
    }
    return null
}

private fun Map<String, Any?>.findIntValue(vararg keys: String): Int? {
    keys.forEach { key ->
        asIntOrNull(findValueByKey(key))?.let { return it }
    }
    return null
}

private fun Map<String, Any?>.findValueByKey(targetKey: String): Any? {
    val normalizedTarget = normalizeLookupKey(targetKey)
    return searchValueByKey(normalizedTarget, this)
}

// Depth-first search through nested maps and lists for the first non-null value under a matching key.
private fun searchValueByKey(normalizedTarget: String, node: Any?): Any? {
    // A matching key with a null value is neither returned nor descended into, so the search goes
    // on with later entries.
    when (node) {
        is Map<*, *> -> {
            node.forEach { (key, value) ->
                if (key == null) return@forEach
                if (normalizeLookupKey(key.toString()) == normalizedTarget) {
                    if (value != null) return value
                } else {
                    // Non-matching entries are searched in depth, so a match nested in an earlier
                    // entry wins over a top-level match in a later one.
                    searchValueByKey(normalizedTarget, value)?.let { return it }
                }
            }
        }

        is Iterable<*> -> {
            node.forEach { child ->
                searchValueByKey(normalizedTarget, child)?.let { return it }
            }
        }
    }
    return null
}

/**
 * Keeps only letters and digits, then lowercases, so "is_online", "isOnline" and "IS-ONLINE" all
 * become "isonline".
 */
private fun normalizeLookupKey(targetKey: String): String {
    return buildString {
        targetKey.forEach { char ->
            if (char.isLetterOrDigit()) {
                append(char)
            }
        }
    }.lowercase(Locale.ROOT)
}

/**
 * A number counts as true when it is nonzero after toInt, so 0.5 truncates to 0 and is false. An
 * unlisted string gives null, so the caller tries the next key.
 */
private fun asBooleanOrNull(value: Any?): Boolean? {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.trim().lowercase(Locale.ROOT).let { normalized ->
            when (normalized) {
                "1", "true", "ok", "online", "connected", "ready", "active", "bound", "activated" -> true
                "0", "false", "failed", "offline", "disconnected", "inactive", "error" -> false
                else -> null
            }
        }
        else -> null
    }
}

/**
 * Only an actual String qualifies. A numeric status such as 1 yields null.
 */
private fun asStringOrNull(value: Any?): String? {
    return value as? String
}

/**
 * Floats and doubles truncate, so 87.9 becomes 87. Strings are trimmed, so " 80 " parses, but
 * "80%" gives null.
 */
private fun asIntOrNull(value: Any?): Int? {
    return when (value) {
        is Int -> value
        is Long -> value.toInt()
        is Float -> value.toInt()
        is Double -> value.toInt()
        is String -> value.trim().toIntOrNull()
        else -> null
    }
}

fun KeyExchangeResponse.resolvedProductModel(): String? {
    // Priority is productModel, then model, then deviceModel. The result is null when all three
    // are null or blank.
    return listOf(productModel, model, deviceModel).firstOrNull { !it.isNullOrBlank() }
}

fun KeyExchangeResponse.hasValidDid(): Boolean {
    return !did.isNullOrBlank()
}

/**
 * A response with no model passes, and so does any response when no expected model is given. "T1"
 * matches "t1".
 */
fun KeyExchangeResponse.matchesExpectedProductModel(expectedModel: String?): Boolean {
    val actualModel = resolvedProductModel() ?: return true
    return expectedModel.isNullOrBlank() || actualModel.equals(expectedModel, ignoreCase = true)
}
