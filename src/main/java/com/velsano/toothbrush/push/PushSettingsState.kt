/*
 * Snapshot of push settings for display; shouldReceivePush is true when either message category is
 * enabled.
 */
package com.velsano.toothbrush.push

data class PushSettingsState(
    val systemMessagesEnabled: Boolean = false,
    val sharedMessagesEnabled: Boolean = true,
    val notificationsPermissionGranted: Boolean = false,
    val pushConfigured: Boolean = false
) {
    val shouldReceivePush: Boolean
        get() = systemMessagesEnabled || sharedMessagesEnabled
}
