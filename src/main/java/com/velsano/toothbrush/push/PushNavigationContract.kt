/*
 * Shared constants for push navigation: intent extra keys, target names and deep-link paths.
 * Targets use underscores, matching normalizeTarget output, while paths use hyphens, so each form
 * needs its own constant.
 */
package com.velsano.toothbrush.push

object PushNavigationContract {
    const val scheme = "gtpushscheme"
    const val host = "com.getui.push"

    const val extraTarget = "target"
    const val extraMessageId = "messageId"
    const val extraInvitationId = "invitationId"
    /**
     * Also read as a query key by unwrapPayloadEnvelope and written by the notification click
     * listener.
     */
    const val extraPayload = "payload"

    const val targetHome = "home"
    const val targetDeviceGoal = "device_goal"
    const val targetDeviceDetail = "device_detail"
    const val targetMessageDetail = "message_detail"
    const val targetMessages = "messages"
    const val targetSharedDevices = "shared_devices"
    const val targetMessageSettings = "message_settings"

    const val pathHome = "/home"
    const val pathDeviceGoal = "/device-goal"
    const val pathDeviceDetail = "/device-detail"
    const val pathMessageDetail = "/message-detail"
    const val pathMessages = "/messages"
    const val pathSharedDevices = "/shared-devices"
    const val pathMessageSettings = "/message-settings"
}
