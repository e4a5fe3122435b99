package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.data.provisioning.FirmwareCheckResponse
import com.velsano.toothbrush.data.provisioning.ToothbrushReportItem
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private const val MaxDeviceRenameLength = 20
private const val DefaultVoicePackKey = "zh"
private const val DeviceListPageSize = 50
private const val ToothbrushTaskStatusProcessing = 0
private const val ToothbrushTaskStatusFailed = 1
private const val ToothbrushTaskStatusAborted = 2
private const val ToothbrushTaskStatusSuccessPendingReward = 3
private const val ToothbrushTaskStatusSuccessCompleted = 4
private const val ToothbrushTaskDayResultNotStarted = 0
private const val ToothbrushTaskDayResultSuccess = 1
private const val ToothbrushTaskDayResultFailed = 2
private const val MaxGoalRewardLength = 40

private fun FirmwareCheckResponse?.hasFirmwareUpgrade(
    currentFirmware: String,
    latestFirmware: String
): Boolean {
    // A positive firmwareID from the check response decides alone. Otherwise any difference
    // between the normalized strings counts, without ordering them, and a blank on either side
    // means no upgrade.
    if (this != null && firmwareID > 0) return true
    val normalizedCurrent = normalizedFirmwareVersion(currentFirmware)
    val normalizedLatest = normalizedFirmwareVersion(latestFirmware)
    return normalizedCurrent.isNotEmpty() &&
        normalizedLatest.isNotEmpty() &&
        normalizedCurrent != normalizedLatest
}

/**
 * Strips one leading "v" and then one "V": " v1.2 " becomes "1.2".
 */
private fun normalizedFirmwareVersion(version: String): String {
    return version
        .trim()
        .removePrefix("v")
        .removePrefix("V")
        .trim()
}

/**
 * Disallowed code points are dropped and do not count toward the limit, so punctuation and emoji
 * vanish while letters, digits and spaces are kept.
 */
private fun String.normalizeGoalReward(): String {
    val source = this
    return buildString {
        var index = 0
        var characterCount = 0
        // Limit counts code points, not UTF-16 chars.
        while (index < source.length && characterCount < MaxGoalRewardLength) {
            val codePoint = Character.codePointAt(source, index)
            if (codePoint.isGoalRewardAllowed()) {
                appendCodePoint(codePoint)
                characterCount++
            }
            index += Character.charCount(codePoint)
        }
    }
}

private fun Int.isGoalRewardAllowed(): Boolean {
    // Only the ASCII space is allowed. Tabs and other whitespace are dropped.
    return Character.isLetterOrDigit(this) || this == ' '.code
}

/**
 * Only these four fields are sent. The voice pack, timer and brushing-slot fields are not part of
 * this payload.
 */
private fun DeviceSettingsUiState.toDeviceSettingsPayload(): Map<String, Any> = mapOf(
    "pasteAmount" to pasteAmountAgeGroup.toApiValue(),
    "cleanMode" to cleanMode.toApiValue(),
    "brushTime" to brushingDuration.toApiValue(),
    "volumeLevel" to volumeLevel.toApiValue()
)

/**
 * Copies back every settings field, including ones the payload above does not send.
 */
private fun DeviceSettingsUiState.restoreSettingsFieldsFrom(
    previousState: DeviceSettingsUiState
): DeviceSettingsUiState {
    return copy(
        pasteAmountAgeGroup = previousState.pasteAmountAgeGroup,
        cleanMode = previousState.cleanMode,
        brushingDuration = previousState.brushingDuration,
        brushingFrequency = previousState.brushingFrequency,
        brushingTimePeriod = previousState.brushingTimePeriod,
        dayBrushingTimeSlot = previousState.dayBrushingTimeSlot,
        middayBrushingTimeSlot = previousState.middayBrushingTimeSlot,
        nightBrushingTimeSlot = previousState.nightBrushingTimeSlot,
        timerReminderOption = previousState.timerReminderOption,
        volumeLevel = previousState.volumeLevel,
        pasteMode = previousState.pasteMode,
        timerEnabled = previousState.timerEnabled,
        selectedVoicePackKey = previousState.selectedVoicePackKey
    )
}

private fun DeviceSettingsUiState.restoreBrushHeadFieldsFrom(
    previousState: DeviceSettingsUiState
): DeviceSettingsUiState {
    return copy(
        brushHeadUsedDays = previousState.brushHeadUsedDays,
        brushHeadTotalDays = previousState.brushHeadTotalDays
    )
}

private fun DeviceSettingsUiState.restoreRenameFieldsFrom(
    previousState: DeviceSettingsUiState
): DeviceSettingsUiState {
    return copy(
        deviceName = previousState.deviceName,
        renameText = previousState.renameText
    )
}

private fun DeviceSettingsUiState.applyGoalTaskSnapshot(
    task: GoalTaskSnapshot
): DeviceSettingsUiState {
    // totalDays is at least 1, so List(totalDays) is never empty and the range 0..totalDays-1 used
    // for the failed index is always valid.
    val totalDays = task.totalDays.coerceAtLeast(1)
    val completedDays = task.completedDays.coerceIn(0, totalDays)
    val dayResults = task.dayResults
        ?.takeIf { it.isNotEmpty() }
        ?.let { results ->
            when {
                // Day results are cut or padded to exactly totalDays. Padding uses 0 (not
                // started): totalDays 7 with [1,1,2] becomes [1,1,2,0,0,0,0].
                results.size >= totalDays -> results.take(totalDays)
                else -> results + List(totalDays - results.size) { 0 }
            }
        }
    val failedDayIndex = dayResults?.indexOfFirst { it == ToothbrushTaskDayResultFailed }
        ?.takeIf { it >= 0 }
    val overlayState = when (task.status) {
        GoalStatus.COMPLETED -> GoalOverlayState.SUCCESS
        GoalStatus.FAILED -> GoalOverlayState.FAIL
        // ACTIVE and EMPTY keep the current overlay state instead of clearing it.
        GoalStatus.ACTIVE,
        GoalStatus.EMPTY -> goalOverlayState
    }
    return copy(
        goalTaskStatus = task.status,
        goalTaskTitle = task.title,
        goalRewardName = task.reward,
        goalTotalDays = totalDays,
        goalCompletedDays = completedDays,
        goalDayCheckStates = dayResults
            ?.map { it == ToothbrushTaskDayResultSuccess }
            ?: List(totalDays) { index -> index < completedDays },
        goalFailedDayIndex = when (task.status) {
            // Without a failed day in the results, the first unfinished day is marked.
            // completedDays is clamped to the last index: 7 of 7 gives 6.
            GoalStatus.FAILED -> failedDayIndex ?: completedDays.coerceIn(0, totalDays - 1)
            GoalStatus.ACTIVE,
            GoalStatus.COMPLETED,
            GoalStatus.EMPTY -> null
        },
        goalBottomActionMode = when (task.status) {
            GoalStatus.COMPLETED -> GoalBottomActionMode.HISTORY_PRIMARY
            GoalStatus.FAILED,
            GoalStatus.ACTIVE,
            GoalStatus.EMPTY -> GoalBottomActionMode.REWARD_PRIMARY
        },
        goalOverlayState = overlayState
    )
}

private fun GoalTaskSnapshot.toHistoryGoalItem(): GoalHistoryItem {
    return GoalHistoryItem(
        title = title,
        date = date,
        completedDays = completedDays,
        totalDays = totalDays,
        rewardName = reward,
        isCompleted = status == GoalStatus.COMPLETED,
        result = when (status) {
            GoalStatus.COMPLETED -> "完成"
            GoalStatus.FAILED -> "失败"
            GoalStatus.ACTIVE -> "进行中"
            GoalStatus.EMPTY -> "未知"
        }
    )
}

private fun GoalTaskSnapshot.toRewardRecord(): RewardRecord {
    return RewardRecord(
        title = reward.ifBlank { title.ifBlank { "奖励已解锁！" } },
        date = date,
        redeemed = redeemed
    )
}

private fun Map<String, Any?>.toDeviceDetailStatusSnapshot(): DeviceDetailStatusSnapshot {
    val brushHeadTotalDays = findIntValue(
        "brushHeadTotalDays",
        "brush_head_total_days",
        "headTotalDays",
        "totalDays",
        "lifeDays",
        "lifeday",
        "headLifeDays"
    )?.coerceAtLeast(0)
    val brushHeadUsedDays = findIntValue(
        "brushHeadUsageDays",
        "brushHeadUsedDays",
        "brush_head_used_days",
        "headUsedDays",
        "usedDays",
        "used_day",
        "consumeDays",
        "consumedDays"
    )?.coerceAtLeast(0)
    val brushHeadRemainingDays = findIntValue(
        "brushHeadRemainingDays",
        "brush_head_remaining_days",
        "headRemainingDays",
        "remainingDays",
        "remainDays",
        "restDays",
        "leftDays"
    )?.coerceAtLeast(0)
    // Total is derived from the parts when not sent directly: used 30 and remaining 60 give 90.
    val resolvedBrushHeadTotalDays = brushHeadTotalDays
        ?: if (brushHeadUsedDays != null && brushHeadRemainingDays != null) {
            brushHeadUsedDays + brushHeadRemainingDays
        } else {
            null
        }
    // Used days never exceed the total. When only remaining days are known, used is total minus
    // remaining, floored at 0: total 90 and remaining 100 give 0.
    val resolvedBrushHeadUsedDays = when {
        brushHeadUsedDays != null && resolvedBrushHeadTotalDays != null -> brushHeadUsedDays
            .coerceAtMost(resolvedBrushHeadTotalDays)
        brushHeadUsedDays != null -> brushHeadUsedDays
        brushHeadRemainingDays != null && resolvedBrushHeadTotalDays != null -> {
            (resolvedBrushHeadTotalDays - brushHeadRemainingDays).coerceAtLeast(0)
        }
        else -> null
    }
    val batteryStatus = findIntValue("batteryStatus", "battery_status")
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
    // An explicit online flag always wins. Without one, any telemetry implies online. With
    // neither, the result is null (unknown), never false.
    val hasLiveTelemetry = batteryPercent != null ||
        batteryStatus != null ||
        resolvedBrushHeadUsedDays != null ||
        resolvedBrushHeadTotalDays != null

    return DeviceDetailStatusSnapshot(
        isOnline = findBooleanValue(
            "isOnline",
            "is_online",
            "online",
            "connected",
            "isConnected"
        ) ?: if (hasLiveTelemetry) true else null,
        batteryPercent = batteryPercent,
        batteryStatus = batteryStatus,
        brushHeadUsedDays = resolvedBrushHeadUsedDays,
        brushHeadTotalDays = resolvedBrushHeadTotalDays
    )
}

private fun Map<String, Any?>.findBooleanValue(vararg keys: String): Boolean? {
    return keys.firstNotNullOfOrNull { key -> findValueByKey(key)?.asBooleanOrNull() }
}

/**
 * Each key yields only if its value parses. An unparsable value moves on to the next key.
 */
private fun Map<String, Any?>.findIntValue(vararg keys: String): Int? {
    return keys.firstNotNullOfOrNull { key -> findValueByKey(key)?.asIntOrNull() }
}

private fun Map<String, Any?>.findValueByKey(targetKey: String): Any? {
    val normalizedTargetKey = targetKey.normalizeLookupKey()
    return deepFindValueByKey(normalizedTargetKey)
}

// Depth-first search through nested maps and lists for the first non-null value under the key.
private fun Any?.deepFindValueByKey(normalizedTargetKey: String): Any? {
    // Depth-first in map iteration order. A matching key returns its value as is, even a map,
    // without searching inside it. A non-matching key's value is searched recursively. A matching
    // key with a null value is skipped, so the search moves on to later entries.
    return when (this) {
        is Map<*, *> -> entries.firstNotNullOfOrNull { (key, nestedValue) ->
            when {
                key?.toString()?.normalizeLookupKey() == normalizedTargetKey -> nestedValue
                key != null -> nestedValue.deepFindValueByKey(normalizedTargetKey)
                else -> null
            }
        }
        is Iterable<*> -> firstNotNullOfOrNull { nestedValue ->
            nestedValue.deepFindValueByKey(normalizedTargetKey)
        }
        else -> null
    }
}

private fun String.normalizeLookupKey(): String {
    // "brush_head_total_days" and "brushHeadTotalDays" both become "brushheadtotaldays", so snake
    // and camel aliases are interchangeable.
    return filter { it.isLetterOrDigit() }.lowercase()
}

/**
 * Numbers go through toInt(), so 0.5 counts as false. Unlisted strings give null.
 */
private fun Any?.asBooleanOrNull(): Boolean? {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "online", "connected" -> true
            "0", "false", "offline", "disconnected" -> false
            else -> null
        }
        else -> null
    }
}

/**
 * Numbers are truncated (12.5 gives 12), but the string "12.5" gives null. Longs outside Int range
 * are narrowed by toInt().
 */
private fun Any?.asIntOrNull(): Int? {
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull()
        else -> null
    }
}

private fun Any?.asLongOrNull(): Long? {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull()
        else -> null
    }
}

/**
 * An empty string has no non-digit characters, so it maps to "phone". A leading "+" makes a number
 * a "uid".
 */
private fun String.toSharingKeyType(): String {
    return when {
        contains("@") -> "email"
        all { it.isDigit() } -> "phone"
        else -> "uid"
    }
}

/**
 * Account is compared without a blank check. Friends built by toSharingFriendOrNull never have a
 * blank account.
 */
private fun SharingFriend.matchesSharingFriend(other: SharingFriend): Boolean {
    return (invitationId.isNotBlank() && invitationId == other.invitationId) ||
        (userId.isNotBlank() && userId == other.userId) ||
        account == other.account
}

private fun Map<String, Any?>.toSharingFriendList(): List<SharingFriend> {
    // Only the first list found among the keys is used. Entries are deduplicated by invitationId,
    // else userId, else account. If no entry parses, the whole map is tried as a single friend.
    return sequenceOf(
        firstListByKeys("invitations", "shares", "items", "records", "list", "users", "data")
    )
        .filterNotNull()
        .flatMap { list ->
            list.mapNotNull { item ->
                (item as? Map<*, *>)?.toStringAnyMap()?.toSharingFriendOrNull()
            }
        }.distinctBy { "${it.invitationId.ifBlank { it.userId.ifBlank { it.account } }}" }
        .toList()
        .ifEmpty {
            toSharingFriendOrNull()?.let { listOf(it) }.orEmpty()
        }
}

/**
 * Priority is total pages, then total count, then a full-page heuristic. With 50 per page, page 2
 * against a total of 120 gives 100 < 120, so more pages remain.
 */
private fun Map<String, Any?>.hasMorePage(
    requestedPage: Int,
    requestedPageSize: Int,
    itemCount: Int
): Boolean {
    val totalPages = firstIntByKeys("totalPages", "pages")
    if (totalPages != null && totalPages > 0) {
        return requestedPage < totalPages
    }
    val totalNum = firstLongByKeys("totalNum", "total", "count")
    if (totalNum != null && totalNum > 0) {
        return requestedPage.toLong() * requestedPageSize.toLong() < totalNum
    }
    // Without totals, a full page is taken to mean more may follow, so an exact multiple of the
    // page size costs one extra empty request.
    return itemCount >= requestedPageSize
}

private fun Map<String, Any?>.toSharingFriendOrNull(): SharingFriend? {
    val invitationId = firstStringByKeys("id", "invitationId", "invitation_id").orEmpty()
    val userId = firstStringByKeys("userId", "uid", "targetUserId").orEmpty()
    val account = firstStringByKeys(
        "targetUserName",
        "targetAccount",
        "targetPhone",
        "targetEmail",
        "key",
        "account",
        "phone",
        "email",
        "nickname",
        "name",
        "userName",
        "userAccount"
    ).orEmpty()
    val isAccepted = firstBooleanByKeys("accepted", "isAccepted", "confirmed", "isConfirmed")
    val statusCode = firstIntByKeys("status", "state")
    // A numeric status goes straight to fromRawStatus with the accepted flag. Otherwise only the
    // listed success words count as accepted.
    val status = statusCode?.let { DeviceShareInvitationStatus.fromRawStatus(it, isAccepted) }
        ?: when (firstStringByKeys("status", "state").orEmpty().trim().lowercase()) {
            "accepted",
            "success",
            "confirmed",
            "ok" -> DeviceShareInvitationStatus.fromRawStatus(rawStatus = null, isAccepted = true)
            else -> DeviceShareInvitationStatus.fromRawStatus(rawStatus = null, isAccepted = false)
        }
    val sharedAtText = toDeviceShareTimeLabel(
        firstStringByKeys("createdAt", "created_at", "sharedAt", "shared_at")
    )
    // An invitation id alone is not enough. A friend needs a userId or an account, and a blank
    // account falls back to userId.
    if (userId.isBlank() && account.isBlank()) return null
    return SharingFriend(
        invitationId = invitationId,
        userId = userId,
        account = account.ifBlank { userId },
        status = status,
        date = sharedAtText
    )
}

/**
 * ISO timestamps with an offset are shown in the device time zone as date and time on two lines.
 */
private fun toDeviceShareTimeLabel(text: String?): String {
    val value = text?.trim().orEmpty()
    if (value.isEmpty()) return ""
    return runCatching {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd\nHH:mm"))
    }.getOrElse {
        // The fallback keeps 16 characters: a 10-character date, a newline in place of 'T', and 5
        // characters of time.
        value.replace('T', '\n').take(16)
    }
}

private fun DeviceSettingsUiState.applyDeviceSettingsPayload(
    rawSettings: Map<String, Any?>
): DeviceSettingsUiState {
    // Only a top-level "settings" map is unwrapped. Otherwise the payload itself is read.
    val settings = rawSettings.unwrapDeviceSettingsMap()
    // Each field tries the numeric API code first, then the enum name, and otherwise keeps the
    // current value, so a missing or unknown value never resets a setting.
    return copy(
        pasteAmountAgeGroup = settings.pasteAmountValue()
            ?: settings.enumValue("pasteAmountAgeGroup", PasteAmountAgeGroup.entries)
            ?: pasteAmountAgeGroup,
        cleanMode = settings.cleanModeValue()
            ?: settings.enumValue("cleanMode", CleanMode.entries)
            ?: cleanMode,
        brushingDuration = settings.brushingDurationValue()
            ?: brushingDuration,
        volumeLevel = settings.volumeLevelValue()
            ?: settings.enumValue("volumeLevel", VolumeLevel.entries)
            ?: volumeLevel,
        selectedVoicePackKey = settings.voicePackKeyValue() ?: selectedVoicePackKey
    )
}

private fun Map<String, Any?>.unwrapDeviceSettingsMap(): Map<String, Any?> {
    val nestedSettings = settingsValue("settings") as? Map<*, *>
    return nestedSettings?.toStringAnyMap() ?: this
}

/**
 * Shallow lookup ignoring case and separators. The first entry in map order wins.
 */
private fun Map<String, Any?>.settingsValue(vararg keys: String): Any? {
    return entries.firstNotNullOfOrNull { (key, value) ->
        if (keys.any { it.normalizeLookupKey() == key.normalizeLookupKey() }) {
            value
        } else {
            null
        }
    }
}

private fun <T : Enum<T>> Map<String, Any?>.enumValue(
    key: String,
    entries: Iterable<T>
): T? {
    // Matches enum names ignoring case: "mute" gives MUTE. Numeric strings match nothing here and
    // yield null.
    val rawValue = settingsValue(key)?.toString()?.trim().orEmpty()
    if (rawValue.isEmpty()) return null
    return entries.firstOrNull { it.name.equals(rawValue, ignoreCase = true) }
}

private fun Map<String, Any?>.settingsIntValue(vararg keys: String): Int? {
    return settingsValue(*keys)?.asIntOrNull()
}

private fun Map<String, Any?>.booleanValue(vararg keys: String): Boolean? {
    return settingsValue(*keys)?.asBooleanOrNull()
}

private fun Map<String, Any?>.brushingDurationValue(): BrushingDurationOption? {
    // brushTime is read as a 0/1/2 code. A value outside that range, even 120, falls through to
    // the seconds keys, and brushTime itself is not reread as seconds.
    val viewModelApiValue = settingsIntValue("brushTime")
    return when (viewModelApiValue) {
        0 -> BrushingDurationOption.SEC_90
        1 -> BrushingDurationOption.SEC_120
        2 -> BrushingDurationOption.SEC_180
        else -> null
    } ?: when (settingsIntValue("brushingDuration", "duration", "brushingDurationSeconds")) {
        90 -> BrushingDurationOption.SEC_90
        120 -> BrushingDurationOption.SEC_120
        180 -> BrushingDurationOption.SEC_180
        else -> null
    }
}

/**
 * These codes must mirror the parsers above. Changing one side alone breaks the round trip between
 * payload and settings.
 */
private fun BrushingDurationOption.toApiValue(): Int = when (this) {
    BrushingDurationOption.SEC_90 -> 0
    BrushingDurationOption.SEC_120 -> 1
    BrushingDurationOption.SEC_180 -> 2
}

private fun Map<String, Any?>.pasteAmountValue(): PasteAmountAgeGroup? {
    return when (settingsIntValue("pasteAmount")) {
        0 -> PasteAmountAgeGroup.AGE_3_6
        1 -> PasteAmountAgeGroup.AGE_6_9
        2 -> PasteAmountAgeGroup.AGE_9_PLUS
        else -> null
    }
}

private fun PasteAmountAgeGroup.toApiValue(): Int = when (this) {
    PasteAmountAgeGroup.AGE_3_6 -> 0
    PasteAmountAgeGroup.AGE_6_9 -> 1
    PasteAmountAgeGroup.AGE_9_PLUS -> 2
}

private fun Map<String, Any?>.cleanModeValue(): CleanMode? {
    return when (settingsIntValue("cleanMode")) {
        0 -> CleanMode.BABY_TEETH
        1 -> CleanMode.MIXED_TEETH
        2 -> CleanMode.PERMANENT_TEETH
        else -> null
    }
}

private fun CleanMode.toApiValue(): Int = when (this) {
    CleanMode.BABY_TEETH -> 0
    CleanMode.MIXED_TEETH -> 1
    CleanMode.PERMANENT_TEETH -> 2
}

private fun Map<String, Any?>.volumeLevelValue(): VolumeLevel? {
    return when (settingsIntValue("volumeLevel")) {
        0 -> VolumeLevel.MUTE
        1 -> VolumeLevel.STANDARD
        2 -> VolumeLevel.HIGH
        else -> null
    }
}

private fun VolumeLevel.toApiValue(): Int = when (this) {
    VolumeLevel.MUTE -> 0
    VolumeLevel.STANDARD -> 1
    VolumeLevel.HIGH -> 2
}

private fun Map<String, Any?>.voicePackKeyValue(): String? {
    return settingsValue("voicePack", "voicePackKey", "voiceLanguage")
        ?.toString()
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.toCanonicalVoicePackKey()
}

/**
 * Explicit pack lists are deduplicated by normalizedKey. Without one, the current pack becomes the
 * only option.
 */
private fun Map<String, Any?>.toVoicePackOptionList(): List<VoicePackOption> {
    val directPacks = firstListByKeys(
        "voicePacks",
        "voicePackKeys",
        "packs",
        "availableVoicePacks",
        "available",
        "items",
        "list",
        "data"
    ).orEmpty()
        .mapNotNull { item ->
            when (item) {
                is String -> item.toVoicePackOptionOrNull()
                is Map<*, *> -> item.toStringAnyMap().toVoicePackOptionOrNull()
                else -> null
            }
        }
        .distinctBy { it.normalizedKey }
    if (directPacks.isNotEmpty()) return directPacks
    return voicePackKeyValue()?.let { key ->
        listOf(
            VoicePackOption(
                key = key,
                title = key.toVoicePackDisplayTitle()
            )
        )
    }.orEmpty()
}

private fun Map<String, Any?>.toVoicePackOptionOrNull(): VoicePackOption? {
    val key = firstStringByKeys(
        "key",
        "voicePack",
        "voicePackKey",
        "code",
        "id"
    ) ?: return null
    if (key.isBlank()) return null
    val title = firstStringByKeys("title", "name", "label")
        ?.takeIf { it.isNotBlank() }
        ?: key.toVoicePackDisplayTitle()
    return VoicePackOption(key = key, title = title)
}

private fun String.toVoicePackOptionOrNull(): VoicePackOption? {
    val rawKey = trim()
    if (rawKey.isEmpty()) return null
    return VoicePackOption(key = rawKey, title = rawKey.toVoicePackDisplayTitle())
}

/**
 * Only the listed spellings are canonicalized. Others are just lowercased: "zh-TW" becomes
 * "zh-tw".
 */
private fun String.toCanonicalVoicePackKey(): String {
    return when (trim().lowercase()) {
        "zh", "cn", "zhcn", "zh_cn", "mandarin", "putonghua", "chinese", "普通话" -> DefaultVoicePackKey
        "zh_tw", "tw", "zhtw", "taiwanese", "台湾话" -> "zh_tw"
        "en", "enus", "en_us", "english", "英语", "英文" -> "en"
        "ja", "jajp", "ja_jp", "japanese", "日语" -> "ja"
        "ko", "kokr", "ko_kr", "korean", "韩语" -> "ko"
        "ru", "ruru", "ru_ru", "russian", "俄语" -> "ru"
        else -> trim().lowercase()
    }
}

private fun String.toVoicePackDisplayTitle(): String {
    return when (toCanonicalVoicePackKey()) {
        "zh" -> "中文"
        "zh_tw" -> "台湾话"
        "en" -> "英语"
        "ja" -> "日语"
        "ko" -> "韩语"
        "ru" -> "俄语"
        else -> trim()
    }
}

private fun Map<String, Any?>.toVoicePackSwitchStatus(): VoicePackSwitchStatus {
    val globalState = firstIntByKeys("globalState", "global_state", "stateCode", "statusCode")
    val progress = firstIntByKeys(
        "globalStateProgress",
        "global_state_progress",
        "stateProgress",
        "statusProgress",
        "progress"
    )?.coerceIn(0, 100)
    val rawState = firstStringByKeys(
        "globalStateText",
        "globalStateName",
        "globalState",
        "status",
        "state"
    ).orEmpty().trim().lowercase()
    // Code 3 or matching text marks a switch in progress. That only picks the label, while
    // completion and failure are judged separately.
    val isSwitchingVoicePack = globalState == 3 ||
        rawState.contains("switchvoice") ||
        rawState.contains("voicepack") ||
        rawState.contains("切换语音包")
    val isFailed = rawState.contains("fail") ||
        rawState.contains("error") ||
        rawState.contains("失败") ||
        globalState == -1
    // Failure is decided first and excludes completion, so a failure text wins even when progress
    // reports 100.
    val isCompleted = !isFailed && isSuccessfulDeviceOperationState(
        rawState = rawState,
        progress = progress
    )

    return VoicePackSwitchStatus(
        progress = progress,
        statusText = when {
            isFailed -> "语音包切换失败"
            isCompleted -> "语音包切换完成"
            isSwitchingVoicePack && progress != null -> "切换语音包中 ${progress}%"
            isSwitchingVoicePack -> "切换语音包中"
            progress != null -> "语音包切换中 ${progress}%"
            else -> "正在同步语音包切换状态..."
        },
        isCompleted = isCompleted,
        isFailed = isFailed
    )
}

private fun Map<String, Any?>.toFirmwareUpgradeStatus(): FirmwareUpgradeStatus {
    val globalState = firstIntByKeys("globalState", "global_state", "stateCode", "statusCode")
    val progress = firstIntByKeys(
        "globalStateProgress",
        "global_state_progress",
        "stateProgress",
        "statusProgress",
        "progress"
    )?.coerceIn(0, 100)
    val rawState = firstStringByKeys(
        "globalStateText",
        "globalStateName",
        "globalState",
        "status",
        "state"
    ).orEmpty().trim().lowercase()
    val isFailed = rawState.contains("fail") ||
        rawState.contains("error") ||
        rawState.contains("失败") ||
        globalState == -1
    val isCompleted = !isFailed && isSuccessfulDeviceOperationState(
        rawState = rawState,
        progress = progress
    )

    return FirmwareUpgradeStatus(
        progress = progress,
        isCompleted = isCompleted,
        isFailed = isFailed
    )
}

private fun isSuccessfulDeviceOperationState(
    rawState: String,
    progress: Int?
): Boolean {
    // Progress 100 alone counts as success, whatever the text says. The "未完成" and "incomplete"
    // checks are needed because those strings contain "完成" and "complete".
    if (progress == 100) return true
    val isSuccessText = rawState.contains("空闲中") ||
        (rawState.contains("完成") && !rawState.contains("未完成")) ||
        rawState.contains("重启中") ||
        rawState.contains("idle") ||
        (rawState.contains("complete") && !rawState.contains("incomplete")) ||
        rawState.contains("reboot")
    return isSuccessText
}

/**
 * Lookup order is a nested task map, then this map itself, then the first list item that parses.
 */
private fun Map<String, Any?>.toGoalTaskSnapshotOrNull(): GoalTaskSnapshot? {
    return firstMapByKeys("task", "currentTask", "goal", "target", "data")
        ?.asGoalTaskSnapshotOrNull()
        ?: asGoalTaskSnapshotOrNull()
        ?: firstListByKeys("tasks", "items", "records", "list", "data")
            ?.firstNotNullOfOrNull { item ->
                (item as? Map<*, *>)?.toStringAnyMap()?.asGoalTaskSnapshotOrNull()
            }
}

/**
 * A non-empty parsed list wins. Otherwise at most one task is read from the map.
 */
private fun Map<String, Any?>.toGoalTaskSnapshotList(): List<GoalTaskSnapshot> {
    firstListByKeys("tasks", "items", "records", "list", "data")
        ?.mapNotNull { item ->
            (item as? Map<*, *>)?.toStringAnyMap()?.asGoalTaskSnapshotOrNull()
        }
        ?.takeIf { it.isNotEmpty() }
        ?.let { return it }

    return toGoalTaskSnapshotOrNull()?.let { listOf(it) } ?: emptyList()
}

/**
 * With no reward list, rewards are derived from the tasks.
 */
private fun Map<String, Any?>.toRewardRecordList(): List<RewardRecord> {
    firstListByKeys("rewards", "items", "records", "list", "data")
        ?.mapNotNull { item ->
            (item as? Map<*, *>)?.toStringAnyMap()?.toRewardRecordOrNull()
        }
        ?.takeIf { it.isNotEmpty() }
        ?.let { return it }

    return toGoalTaskSnapshotList().map { it.toRewardRecord() }
}

/**
 * A map counts as a task only if it has a day count or non-empty day results. Otherwise it returns
 * null.
 */
private fun Map<String, Any?>.asGoalTaskSnapshotOrNull(): GoalTaskSnapshot? {
    val dayResults = toToothbrushTaskDayResults()
    val totalDays = firstIntByKeys(
        "days",
        "totalDays",
        "targetDays",
        "goalDays",
        "durationDays"
    ) ?: dayResults.takeIf { it.isNotEmpty() }?.size ?: return null
    // Completed days come from an explicit count, then true check-ins, then successful day
    // results.
    val completedDays = firstIntByKeys(
        "completedDays",
        "finishedDays",
        "progressDays",
        "doneDays",
        "currentDays"
    ) ?: firstBooleanListByKeys(
        "checks",
        "checkIns",
        "dayChecks",
        "records"
    )?.count { it } ?: dayResults.count { it == ToothbrushTaskDayResultSuccess }
    val reward = firstStringByKeys("reward", "rewardName", "prize", "gift").orEmpty()
    val title = firstStringByKeys("title", "taskTitle", "taskName", "name")
        ?.takeIf { it.isNotBlank() }
        ?: "挑战${totalDays}天连续刷牙"
    val rawDate = firstStringByKeys(
        "date",
        "createdAt",
        "updatedAt",
        "completedAt",
        "finishDate",
        "startDate"
    ).orEmpty()
    // Keeps the date part of an ISO timestamp. Strings without 'T' pass unchanged.
    val date = rawDate.substringBefore("T")
    val status = goalStatusValue(totalDays, completedDays)
    val redeemed = rewardRedeemedValue()
    return GoalTaskSnapshot(
        title = title,
        reward = reward,
        totalDays = totalDays,
        completedDays = completedDays,
        status = status,
        date = date,
        dayResults = dayResults,
        redeemed = redeemed
    )
}

private fun Map<String, Any?>.toRewardRecordOrNull(): RewardRecord? {
    val reward = firstStringByKeys("reward", "rewardName", "prize", "gift", "title", "name")
        .orEmpty()
    val rawDate = firstStringByKeys("date", "createdAt", "updatedAt", "completedAt", "claimedAt")
        .orEmpty()
    val date = rawDate.substringBefore("T")
    val redeemed = rewardRedeemedValue()
    // An entry with neither reward nor date is retried as a task.
    if (reward.isBlank() && date.isBlank()) {
        return asGoalTaskSnapshotOrNull()?.toRewardRecord()
    }
    return RewardRecord(
        title = reward.ifBlank { "奖励已解锁！" },
        date = date,
        redeemed = redeemed
    )
}

/**
 * Priority order: an explicit boolean flag, then any non-blank redeemed/claimed timestamp, then
 * status text, then a numeric reward status equal to 1.
 */
private fun Map<String, Any?>.rewardRedeemedValue(): Boolean {
    firstBooleanByKeys(
        "redeemed",
        "isRedeemed",
        "claimed",
        "isClaimed",
        "received",
        "isReceived",
        "exchanged",
        "isExchanged",
        "got",
        "isGot"
    )?.let { return it }

    if (!firstStringByKeys(
            "redeemedAt",
            "redeemedTime",
            "claimedAt",
            "claimedTime",
            "receivedAt",
            "receivedTime",
            "exchangedAt",
            "exchangedTime",
            "gotAt",
            "gotTime"
        ).isNullOrBlank()
    ) {
        return true
    }

    firstStringByKeys(
        "rewardStatus",
        "rewardState",
        "claimStatus",
        "claimState",
        "receiveStatus",
        "receiveState",
        "exchangeStatus",
        "exchangeState",
        "status",
        "state"
    )?.trim()?.lowercase()?.takeIf { it.isNotBlank() }?.let { status ->
        when (status) {
            "redeemed",
            "claimed",
            "received",
            "exchanged",
            "got",
            "success",
            "completed",
            "complete",
            "finished",
            "done",
            "已兑换",
            "已领取",
            "已获得",
            "taken" -> return true
            "0",
            "false",
            "unredeemed",
            "notredeemed",
            "unclaimed",
            "notclaimed",
            "todo",
            "未兑换",
            "未领取",
            "pending" -> return false
        }
    }

    // The generic "status"/"state" keys are left out here, so a plain numeric "status" of 1 only
    // counts as redeemed through the text branch, which does not list "1".
    return firstIntByKeys(
        "rewardStatus",
        "rewardState",
        "claimStatus",
        "claimState",
        "receiveStatus",
        "receiveState",
        "exchangeStatus",
        "exchangeState"
    ) == 1
}

/**
 * Items may be numbers, numeric strings or maps with a status under direct keys. Values are
 * clamped to 0..2, so 5 becomes 2 (failed) and -1 becomes 0.
 */
private fun Map<String, Any?>.toToothbrushTaskDayResults(): List<Int> {
    return firstListByKeys(
        "dayResults",
        "daysResult",
        "day_results",
        "days_result",
        "dailyResults",
        "daily_results",
        "taskDays",
        "task_days",
        "dayList",
        "day_list",
        "details",
        "results",
        "records"
    ).orEmpty()
        .mapNotNull { item ->
            when (item) {
                is Number -> item.toInt()
                is String -> item.trim().toIntOrNull()
                is Map<*, *> -> item.toStringAnyMap().firstDirectIntByKeys(
                    "status",
                    "result",
                    "dayResult",
                    "day_result",
                    "state"
                )
                else -> null
            }
        }
        .map { it.coerceIn(0, 2) }
}

private fun Map<String, Any?>.goalStatusValue(
    totalDays: Int,
    completedDays: Int
): GoalStatus {
    // Status is read with direct (top-level only) lookups, so a "status" inside a nested day entry
    // or sub-object can never be taken as the task status.
    val rawStatus = firstDirectStringByKeys("status", "taskStatus", "state")
        .orEmpty()
        .trim()
        .lowercase()
    val statusCode = firstDirectIntByKeys("status", "taskStatus", "state")
    // A numeric code wins over text, and unknown codes fall back to ACTIVE. Only when neither is
    // present is status inferred from counts: 7 of 7 days gives COMPLETED.
    return when {
        statusCode != null -> when (statusCode) {
            ToothbrushTaskStatusProcessing -> GoalStatus.ACTIVE
            ToothbrushTaskStatusFailed,
            ToothbrushTaskStatusAborted -> GoalStatus.FAILED
            ToothbrushTaskStatusSuccessPendingReward,
            ToothbrushTaskStatusSuccessCompleted -> GoalStatus.COMPLETED
            else -> GoalStatus.ACTIVE
        }
        rawStatus in setOf("completed", "complete", "success", "done", "finished") -> {
            GoalStatus.COMPLETED
        }
        rawStatus in setOf("failed", "fail", "expired", "aborted", "cancelled", "canceled") -> {
            GoalStatus.FAILED
        }
        rawStatus in setOf("active", "running", "ongoing", "pending", "processing") -> {
            GoalStatus.ACTIVE
        }
        completedDays >= totalDays && totalDays > 0 -> GoalStatus.COMPLETED
        else -> GoalStatus.ACTIVE
    }
}

private fun Map<String, Any?>.firstStringByKeys(vararg keys: String): String? {
    return keys.firstNotNullOfOrNull { key ->
        when (val value = findValueByKey(key)) {
            is String -> value.trim().takeIf { it.isNotEmpty() }
            is Number -> value.toNormalizedString()
            is Boolean -> value.toString()
            else -> null
        }
    }
}

private fun Map<String, Any?>.firstDirectStringByKeys(vararg keys: String): String? {
    return keys.firstNotNullOfOrNull { key ->
        (entries.firstOrNull { (entryKey, _) ->
            entryKey.normalizeLookupKey() == key.normalizeLookupKey()
        }?.value as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?: when (val value = entries.firstOrNull { (entryKey, _) ->
                entryKey.normalizeLookupKey() == key.normalizeLookupKey()
            }?.value) {
                is Number -> value.toNormalizedString()
                is Boolean -> value.toString()
                else -> null
            }
    }
}

/**
 * Whole floating values lose their fraction (3.0 gives "3") so they match integer keys. NaN and
 * infinities keep their toString().
 */
private fun Number.toNormalizedString(): String {
    return when (this) {
        is Byte,
        is Short,
        is Int,
        is Long -> toLong().toString()
        is Float,
        is Double -> {
            val doubleValue = toDouble()
            if (doubleValue.isFinite() && doubleValue % 1.0 == 0.0) {
                doubleValue.toLong().toString()
            } else {
                doubleValue.toString()
            }
        }
        else -> toString()
    }
}

private fun Map<String, Any?>.firstIntByKeys(vararg keys: String): Int? {
    return keys.firstNotNullOfOrNull { key -> findValueByKey(key)?.asIntOrNull() }
}

private fun Map<String, Any?>.firstLongByKeys(vararg keys: String): Long? {
    return keys.firstNotNullOfOrNull { key -> findValueByKey(key)?.asLongOrNull() }
}

private fun Map<String, Any?>.firstDirectIntByKeys(vararg keys: String): Int? {
    return keys.firstNotNullOfOrNull { key ->
        entries.firstOrNull { (entryKey, _) ->
            entryKey.normalizeLookupKey() == key.normalizeLookupKey()
        }?.value?.asIntOrNull()
    }
}

private fun Map<String, Any?>.firstBooleanByKeys(vararg keys: String): Boolean? {
    return keys.firstNotNullOfOrNull { key -> findValueByKey(key)?.asBooleanOrNull() }
}

private fun Map<String, Any?>.firstMapByKeys(vararg keys: String): Map<String, Any>? {
    return keys.firstNotNullOfOrNull { key ->
        (findValueByKey(key) as? Map<*, *>)?.toStringAnyMap()
    }
}

/**
 * Nulls are dropped, so positions can shift relative to the raw list.
 */
private fun Map<String, Any?>.firstListByKeys(vararg keys: String): List<Any>? {
    return keys.firstNotNullOfOrNull { key ->
        (findValueByKey(key) as? Iterable<*>)?.filterNotNull()
    }
}

private fun Map<String, Any?>.firstBooleanListByKeys(vararg keys: String): List<Boolean>? {
    return firstListByKeys(*keys)
        ?.mapNotNull { it.asBooleanOrNull() }
        ?.takeIf { it.isNotEmpty() }
}

/**
 * Entries with non-String keys or null values are dropped.
 */
private fun Map<*, *>.toStringAnyMap(): Map<String, Any> {
    return entries.mapNotNull { (key, value) ->
        (key as? String)?.let { it to (value ?: return@mapNotNull null) }
    }.toMap()
}

/**
 * Keep the current selection if present, then today, then the latest date. ISO dates sort
 * correctly as strings. Empty records give null.
 */
private fun selectDefaultReportDate(
    records: List<ToothbrushReportItem>,
    currentSelectedDate: String?
): String? {
    return when {
        records.any { it.date == currentSelectedDate } -> currentSelectedDate
        records.any { it.date == LocalDate.now().toString() } -> LocalDate.now().toString()
        else -> records.maxByOrNull { it.date }?.date
    }
}

/**
 * Today's record replaces any entry with the same date and is moved to the end, but only when
 * inside the range.
 */
private fun List<ToothbrushReportItem>.normalizedWithTodayRecord(
    todayRecord: ToothbrushReportItem?,
    timeRange: ReportQueryTimeRange
): List<ToothbrushReportItem> {
    val currentTodayRecord = todayRecord ?: return this
    return if (timeRange.includes(currentTodayRecord.date)) {
        filterNot { it.date == currentTodayRecord.date } + currentTodayRecord
    } else {
        this
    }
}

/**
 * An unparsable label leaves the list unfiltered. Items with unparsable dates are excluded.
 */
private fun List<ToothbrushReportItem>.filterByMonthLabel(monthLabel: String): List<ToothbrushReportItem> {
    val targetMonth = monthLabel.toReportYearMonthOrNull() ?: return this
    return filter { item ->
        runCatching { LocalDate.parse(item.date) }.getOrNull()?.let(YearMonth::from) == targetMonth
    }
}

private fun ReportQueryTimeRange.includes(date: String): Boolean {
    val targetDate = runCatching { LocalDate.parse(date) }.getOrNull() ?: return false
    // Both ends are inclusive. An unparsable date is never included.
    return !targetDate.isBefore(startDate) && !targetDate.isAfter(endDate)
}

private fun ReportPeriod.toQueryTimeRange(
    selectedMonthLabel: String,
    selectedReportDate: String?
): ReportQueryTimeRange {
    val today = LocalDate.now()
    return when (this) {
        ReportPeriod.WEEK -> {
            val baseDate = selectedReportDate
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                ?: today
            // Weeks run Monday to Sunday: a Wednesday moves back 2 days.
            val startDate = baseDate.minusDays((baseDate.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())
            ReportQueryTimeRange(startDate = startDate, endDate = startDate.plusDays(6))
        }
        ReportPeriod.MONTH -> {
            val monthStart = runCatching {
                // The month label gets "1日" appended to form a full date. An unparsable label
                // falls back to the current month.
                LocalDate.parse("${selectedMonthLabel}1日", DateTimeFormatter.ofPattern("yyyy年M月d日"))
            }.getOrElse {
                today.withDayOfMonth(1)
            }.withDayOfMonth(1)
            ReportQueryTimeRange(
                startDate = monthStart,
                endDate = monthStart.plusMonths(1).minusDays(1)
            )
        }
    }
}

private fun currentReportMonthLabel(zoneId: ZoneId = ZoneId.systemDefault()): String {
    val today = LocalDate.now(zoneId)
    // No zero padding, matching the "M" pattern and \d{1,2} used by the parsers.
    return "${today.year}年${today.monthValue}月"
}

private fun String.toReportYearMonthOrNull(): YearMonth? {
    // find() allows surrounding text. Month 13 gives null through runCatching.
    val match = Regex("""(\d{4})年(\d{1,2})月""").find(trim()) ?: return null
    val year = match.groupValues[1].toIntOrNull() ?: return null
    val month = match.groupValues[2].toIntOrNull() ?: return null
    return runCatching { YearMonth.of(year, month) }.getOrNull()
}
