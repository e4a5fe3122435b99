/*
 * Holds the route strings for the navigation graph and builds concrete destinations for the
 * parameterised message-detail, device-detail and device-goal screens. Each pattern names its
 * arguments in braces. The matching builder fills the same keys with Uri.encode'd values, so its
 * output matches that pattern. The argument-name constants must stay equal to the names written
 * literally inside the patterns.
 */
package com.velsano.toothbrush.navigation

import android.net.Uri

object Routes {
    const val SPLASH = "splash"
    const val HOME = "home"
    const val ONE_TAP_LOGIN = "one_tap_login"
    const val EMAIL_LOGIN = "email_login"
    const val PHONE_LOGIN = "phone_login"
    const val PHONE_NUMBER = "phone_number"
    const val BIND_EMAIL = "bind_email"
    const val BIND_PHONE = "bind_phone"
    const val CHANGE_PHONE = "change_phone"
    const val RESET_PASSWORD = "reset_password"
    const val EMAIL_BIND = "email_bind"
    const val EMAIL_BOUND = "email_bound"
    const val WECHAT_AUTH = "wechat_auth"
    const val REGION_SELECTION = "region_selection"
    const val DEVICE_REWARD_RECORDS = "device_reward_records"
    const val MESSAGES = "messages"
    /**
     * Bare path with no query. messageDetail returns it alone when both ids are null or blank, and
     * it prefixes every query the builder makes.
     */
    const val MESSAGE_DETAIL_BASE = "message_detail"
    /**
     * Both ids are optional query placeholders, and their keys must match the ones messageDetail
     * adds.
     */
    const val MESSAGE_DETAIL = "message_detail?messageId={messageId}&invitationId={invitationId}"
    const val MESSAGE_SETTINGS = "message_settings"
    /**
     * Path placeholder with no builder in this object, so callers must fill and encode
     * articleTitle themselves.
     */
    const val ARTICLE_DETAIL = "article_detail/{articleTitle}"
    const val USER_AGREEMENT = "user_agreement"
    const val PRIVACY_POLICY = "privacy_policy"
    const val THIRD_PARTY_INFO_SHARING = "third_party_info_sharing"
    const val PERSONAL_INFO_COLLECTION = "personal_info_collection"
    const val USER_EXPERIENCE_IMPROVEMENT = "user_experience_improvement"
    const val CHANGE_PASSWORD = "change_password"
    const val DELETE_ACCOUNT = "delete_account"
    const val ACCOUNT_SETTINGS = "account_settings"
    const val DEVICE_LEGAL_INFO = "device_legal_info"
    const val DEVICE_LEGAL_USER_AGREEMENT = "device_legal_user_agreement"
    const val DEVICE_LEGAL_PRIVACY_POLICY = "device_legal_privacy_policy"
    const val ADD_DEVICE_LIST = "add_device_list"
    const val ADD_DEVICE_QR = "add_device_qr"
    const val ADD_DEVICE_WIFI_PROVISION = "add_device_wifi_provision"
    const val ADD_DEVICE_QR_HELP = "add_device_qr_help"
    /**
     * The literal placeholder names deviceId and source must equal DEVICE_ID_ARG and
     * DEVICE_SOURCE_ARG, which deviceDetail uses as keys.
     */
    const val DEVICE_DETAIL_ROUTE = "device_detail?deviceId={deviceId}&source={source}"
    const val DEVICE_DETAIL = "device_detail"
    const val DEVICE_GOAL_ROUTE = "device_goal?deviceId={deviceId}&source={source}"
    const val DEVICE_GOAL = "device_goal"
    const val DEVICE_CALENDAR = "device_calendar"
    const val SHARED_DEVICES = "shared_devices"
    const val DEVICE_OFFLINE_HELP = "device_offline_help"
    const val DEVICE_GOAL_HISTORY = "device_goal_history"
    const val DEVICE_GOAL_REWARD_PICKER = "device_goal_reward_picker"
    const val DEVICE_GOAL_EDITOR = "device_goal_editor"
    const val DEVICE_SETTINGS = "device_settings"
    const val DEVICE_SHARING = "device_sharing"
    const val VOICE_SETTINGS = "voice_settings"
    const val FACTORY_RESET = "factory_reset"
    const val APP_PERMISSION_MANAGEMENT = "app_permission_management"
    const val FIRMWARE_UPDATE = "firmware_update"
    const val ABOUT_APP = "about_app"
    const val LANGUAGE_SELECTION = "language_selection"
    const val THIRD_PARTY_ACCOUNTS = "third_party_accounts"
    const val GOOGLE_BIND_EMAIL = "google_bind_email"

    /**
     * Query keys used by deviceDetail and deviceGoal; they must match the brace names in
     * DEVICE_DETAIL_ROUTE and DEVICE_GOAL_ROUTE.
     */
    const val DEVICE_ID_ARG = "deviceId"
    const val DEVICE_SOURCE_ARG = "source"
    /**
     * Source values; both device builders default to DEVICE_SOURCE_OWNED.
     */
    const val DEVICE_SOURCE_OWNED = "owned"
    const val DEVICE_SOURCE_SHARE = "share"

    /**
     * Example: messageDetail("a b", " ") drops the blank invitation id and returns
     * message_detail?messageId=a%20b. Calling messageDetail() returns message_detail.
     */
    fun messageDetail(
        messageId: String? = null,
        invitationId: String? = null
    ): String {
        // Blank ids are left out of the query
        val query = buildList {
            val normalizedMessageId = messageId?.takeIf(String::isNotBlank)
            if (normalizedMessageId != null) {
                // Uri.encode escapes characters such as & = ?, so an id cannot split or corrupt
                // the query.
                add("messageId=${Uri.encode(normalizedMessageId)}")
            }
            val normalizedInvitationId = invitationId?.takeIf(String::isNotBlank)
            if (normalizedInvitationId != null) {
                add("invitationId=${Uri.encode(normalizedInvitationId)}")
            }
        }
        // Reached when both ids were null or blank. This avoids a dangling "?" after the base
        // path.
        return if (query.isEmpty()) {
            MESSAGE_DETAIL_BASE
        } else {
            "$MESSAGE_DETAIL_BASE?${query.joinToString("&")}"
        }
    }

    /**
     * Unlike deviceGoal, this does no blank check. For example, deviceDetail("") still yields
     * device_detail?deviceId=&source=owned.
     */
    fun deviceDetail(deviceId: String, source: String = DEVICE_SOURCE_OWNED): String {
        return "$DEVICE_DETAIL?$DEVICE_ID_ARG=${Uri.encode(deviceId)}&$DEVICE_SOURCE_ARG=${Uri.encode(source)}"
    }

    /**
     * deviceId may be null or blank and is then omitted. source is non-null, so with the default
     * the query still carries source=owned. For example, deviceGoal() gives
     * device_goal?source=owned.
     */
    fun deviceGoal(deviceId: String? = null, source: String = DEVICE_SOURCE_OWNED): String {
        val query = buildList {
            val normalizedDeviceId = deviceId?.takeIf(String::isNotBlank)
            if (normalizedDeviceId != null) {
                add("$DEVICE_ID_ARG=${Uri.encode(normalizedDeviceId)}")
            }
            // Only an explicitly blank source is dropped. For example, deviceGoal(null, "") falls
            // through to plain device_goal.
            val normalizedSource = source.takeIf(String::isNotBlank)
            if (normalizedSource != null) {
                add("$DEVICE_SOURCE_ARG=${Uri.encode(normalizedSource)}")
            }
        }
        return if (query.isEmpty()) {
            DEVICE_GOAL
        } else {
            "$DEVICE_GOAL?${query.joinToString("&")}"
        }
    }
}
