package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.data.network.UserNotification
import com.velsano.toothbrush.data.network.UserNotificationListResponse
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private const val MessagePageSize = 50

private val MessageDisplayDateFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

internal val PreviewMessages = listOf(
    MessageItem("1", "本次目标打卡失败", "牙刷固件已有新版本可升级", "2025-11-05 09:30:00", isRead = true, type = 2),
    MessageItem("2", "3189683... 向您共享设备", "用户【3189683...】邀请您共享设备【XX 牙刷】。\n\n接受后，您可查看该设备的刷牙数据，可控制设备。\n\n您是否同意接受共享？", "2026-04-08 18:20:00", isRead = false, type = 3, status = 1, invitationId = "preview_invite_id")
)

internal fun UserNotificationListResponse.hasMore(
    requestedPage: Int,
    requestedPageSize: Int,
    itemCount: Int
): Boolean {
    // Prefers totalPages, then totalNum, then a full page as the signal. requestedPage counts from
    // 1, e.g. page 2 of size 50 with totalNum 120 gives 100 < 120, so more.
    return when {
        totalPages > 0 -> requestedPage < totalPages
        totalNum > 0L -> requestedPage.toLong() * requestedPageSize < totalNum
        else -> itemCount >= requestedPageSize
    }
}

internal fun UserNotification.toMessageItem(): MessageItem {
    // Without a title, the first trimmed content line is used, then a fixed default.
    val resolvedTitle = title
        ?.takeIf { it.isNotBlank() }
        ?: content.lineSequence().firstOrNull()?.trim().orEmpty().ifBlank { "系统通知" }
    return MessageItem(
        id = id,
        title = resolvedTitle,
        content = content.ifBlank { resolvedTitle },
        date = createdAt.toDisplayDate(),
        isRead = isRead,
        type = this.type,
        status = this.status,
        invitationId = this.invitationId
    )
}

private fun String.toDisplayDate(): String {
    val value = trim()
    if (value.isBlank()) return ""
    // Lets a space separate date and time; either parse still needs Z or an offset.
    val normalizedIsoValue = value.replace(' ', 'T')
    val instant = runCatching { Instant.parse(normalizedIsoValue) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(normalizedIsoValue).toInstant() }.getOrNull()
    return if (instant != null) {
        MessageDisplayDateFormatter.format(instant.atZone(ZoneId.systemDefault()))
    } else {
        // Unparsed values keep their clock time unconverted, e.g. "2025-11-05T09:30:00.123"
        // becomes "2025-11-05 09:30:00".
        value.replace('T', ' ').substringBefore('.').substringBefore('Z')
    }
}

internal fun Map<String, Any?>.toShareInvitationMessage(
    notificationId: String?,
    invitationId: String?,
    fallback: MessageItem?
): MessageItem {
    // Fields may sit under "invitation" or "data"; otherwise the map itself is read.
    val payload = nestedMap("invitation", "data") ?: this
    val inviter = payload.lookupString("ownerName", "ownerAccount", "ownerPhone", "ownerEmail", "sharedBy", "fromUserName", "inviterName", "userNickname", "nickname")
    val title = payload.lookupString("title", "messageTitle")
        ?: fallback?.title
        ?: listOfNotNull(inviter?.takeIf { it.isNotBlank() }?.let { "$it 向您共享设备" }).firstOrNull()
        ?: "共享消息"
    val content = buildShareInvitationContent(inviter)
        ?: payload.lookupString("content", "message", "description")
        ?: fallback?.content
        ?: "您收到一条设备共享邀请。"
    val createdAt = payload.lookupString("createdAt", "updatedAt", "time")?.toDisplayDate()
        ?: fallback?.date
        ?: ""
    val status = payload.lookupInt("status") ?: fallback?.status
    // Read state from the existing item wins; a missing flag counts as read.
    val isRead = fallback?.isRead ?: payload.lookupBoolean("isRead") ?: true

    return MessageItem(
        id = notificationId ?: fallback?.id ?: invitationId,
        title = title,
        content = content,
        date = createdAt,
        isRead = isRead,
        type = 3,
        status = status,
        invitationId = invitationId
    )
}

private fun buildShareInvitationContent(inviter: String?): String? {
    if (inviter.isNullOrBlank()) return null
    return "$inviter" + "邀请您共享设备，接受后，您可查看该设备的刷牙数据，可控制设备。您是否同意接受共享?"
}

private fun Map<String, Any?>.nestedMap(vararg keys: String): Map<String, Any?>? {
    for (key in keys) {
        val value = this[key]
        if (value is Map<*, *>) return value as Map<String, Any?>
    }
    return null
}

private fun Map<String, Any?>.lookupString(vararg keys: String): String? {
    for (key in keys) {
        // Blank strings are skipped so later keys can supply a value; numbers such as 123 become
        // "123".
        when (val value = this[key]) {
            is String -> if (value.isNotBlank()) return value
            is Number -> return value.toString()
        }
    }
    return null
}

private fun Map<String, Any?>.lookupInt(vararg keys: String): Int? {
    for (key in keys) {
        // Fractional numbers are truncated, e.g. 2.7 becomes 2.
        when (val value = this[key]) {
            is Number -> return value.toInt()
            is String -> value.toIntOrNull()?.let { return it }
        }
    }
    return null
}

private fun Map<String, Any?>.lookupBoolean(vararg keys: String): Boolean? {
    for (key in keys) {
        // Only exact "true" or "false" are accepted.
        when (val value = this[key]) {
            is Boolean -> return value
            is String -> value.toBooleanStrictOrNull()?.let { return it }
        }
    }
    return null
}
