package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.data.provisioning.DeviceInfo

/**
 * With no existing entry, the device starts at 0% battery, 0 used days and 90 total days, and
 * counts as owned when isOwner is null.
 */
private fun DeviceInfo.toPairedDevice(existing: PairedDevice? = null): PairedDevice {
    val productName = product?.name?.takeIf { it.isNotBlank() }
    val productModel = product?.model?.takeIf { it.isNotBlank() }
    // A blank display name falls back to the product name, then the model, then a fixed label.
    val normalizedDisplayName = displayName.ifBlank { productName ?: productModel ?: "智能牙刷" }
    return PairedDevice(
        did = did,
        displayName = normalizedDisplayName,
        productName = productName ?: productModel ?: normalizedDisplayName,
        productType = if (product?.type == ToothbrushDeviceType) "toothbrush" else "product",
        isOwner = isOwner ?: existing?.isOwner ?: true,
        shareUserIds = shareUserIds ?: emptyList(),
        isOnline = isOnline,
        batteryPercent = existing?.batteryPercent ?: 0,
        brushHeadUsedDays = existing?.brushHeadUsedDays ?: 0,
        brushHeadTotalDays = existing?.brushHeadTotalDays ?: DefaultBrushHeadTotalDays
    )
}

/**
 * Null snapshot fields keep the device's current values, so partial reports never erase known
 * data.
 */
private fun PairedDevice.merge(status: DeviceInfoSnapshot): PairedDevice {
    return copy(
        isOnline = status.isOnline ?: isOnline,
        batteryPercent = status.batteryPercent ?: batteryPercent,
        brushHeadUsedDays = status.brushHeadUsedDays ?: brushHeadUsedDays,
        brushHeadTotalDays = status.brushHeadTotalDays ?: brushHeadTotalDays
    )
}

private fun PairedDevice.mergeTelemetryFrom(device: PairedDevice): PairedDevice {
    return copy(
        isOnline = device.isOnline,
        batteryPercent = device.batteryPercent,
        brushHeadUsedDays = device.brushHeadUsedDays,
        brushHeadTotalDays = device.brushHeadTotalDays
    )
}

private fun Map<String, Any>.toDeviceInfoSnapshot(
    baseDevice: PairedDevice
): DeviceInfoSnapshot {
    val totalDays = findIntValue(
        "brushHeadTotalDays",
        "brush_head_total_days",
        "headTotalDays",
        "totalDays",
        "lifeDays",
        "lifeday",
        "headLifeDays"
    )?.coerceAtLeast(0)
    val usedDays = findIntValue(
        "brushHeadUsedDays",
        "brush_head_used_days",
        "headUsedDays",
        "usedDays",
        "used_day",
        "consumeDays",
        "consumedDays"
    )?.coerceAtLeast(0)
    val remainingDays = findIntValue(
        "brushHeadRemainingDays",
        "brush_head_remaining_days",
        "headRemainingDays",
        "remainingDays",
        "remainDays",
        "restDays",
        "leftDays",
    )?.coerceAtLeast(0)
    // Used plus remaining gives the total when none is reported, e.g. 30 + 60 = 90.
    val resolvedTotalDays = when {
        totalDays != null -> totalDays
        usedDays != null && remainingDays != null -> usedDays + remainingDays
        else -> baseDevice.brushHeadTotalDays
    }
    val resolvedUsedDays = when {
        // Used days are capped at the total, e.g. used 120 with total 90 gives 90.
        usedDays != null -> usedDays.coerceAtMost(resolvedTotalDays)
        // For example, total 90 and remaining 100 gives 0, not -10.
        remainingDays != null -> (resolvedTotalDays - remainingDays).coerceAtLeast(0)
        else -> baseDevice.brushHeadUsedDays
    }
    val batteryPercent = findIntValue(
        "batteryPercent",
        "battery_percent",
        "battery",
        "batteryLevel",
        "battery_level",
        "power",
        "electricity",
        "soc"
    )?.coerceIn(0, 100)
    // Battery or brush-head data counts as proof the device is online when no explicit flag
    // exists.
    val hasMeaningfulDeviceTelemetry = batteryPercent != null ||
        findIntValue(
            "batteryStatus",
            "battery_status",
            "brushHeadUsageDays",
            "brushHeadUsedDays",
            "brush_head_used_days",
            "brushHeadRemainingDays",
            "brush_head_remaining_days"
        ) != null
    val inferredOnline = findBooleanValue(
        "isOnline",
        "is_online",
        "online",
        "connected",
        "isConnected"
    ) ?: if (hasMeaningfulDeviceTelemetry) true else null
    return DeviceInfoSnapshot(
        isOnline = inferredOnline,
        batteryPercent = batteryPercent,
        brushHeadUsedDays = resolvedUsedDays,
        brushHeadTotalDays = resolvedTotalDays
    )
}

private fun Map<String, Any>.findIntValue(vararg keys: String): Int? {
    for (key in keys) {
        // Keys are tried in order; a value that can't be converted moves on to the next key.
        findValueByKey(key).asIntOrNull()?.let { return it }
    }
    return null
}

private fun Map<String, Any>.findBooleanValue(vararg keys: String): Boolean? {
    for (key in keys) {
        findValueByKey(key).asBooleanOrNull()?.let { return it }
    }
    return null
}

private fun Map<String, Any>.findValueByKey(targetKey: String): Any? {
    val normalizedTarget = targetKey.normalizeLookupKey()

    // Depth-first search through nested maps and lists for the first non-null match.
    fun search(node: Any?): Any? {
        when (node) {
            is Map<*, *> -> {
                for ((rawKey, value) in node) {
                    val key = rawKey?.toString() ?: continue
                    // A matching key with a null value doesn't end the search, and a matched value
                    // is never searched further.
                    val match = if (key.normalizeLookupKey() == normalizedTarget) value else search(value)
                    if (match != null) {
                        return match
                    }
                }
            }
            is Iterable<*> -> {
                for (value in node) {
                    search(value)?.let { return it }
                }
            }
        }
        return null
    }

    return search(this)
}

private fun String.normalizeLookupKey(): String {
    // "battery_level" and "BatteryLevel" both become "batterylevel" and so match.
    return filter { it.isLetterOrDigit() }.lowercase()
}

private fun Any?.asBooleanOrNull(): Boolean? {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (trim().lowercase()) {
            "true", "1", "online", "connected" -> true
            "false", "0", "offline", "disconnected" -> false
            else -> null
        }
        else -> null
    }
}

private fun Any?.asIntOrNull(): Int? {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull()
        else -> null
    }
}

private const val ToothbrushDeviceType = 2
private const val DefaultBrushHeadTotalDays = 90
private const val MaxDeviceRenameLength = 20
