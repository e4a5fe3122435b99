/*
 * Coordinates push registration and message-category settings between the preference store and a
 * PushGateway. Login, session restore and language changes bind an external ID of the form
 * accountKey_languageTag, log the gateway out of any earlier ID and opt in; logout clears the
 * stored IDs and opts out. Category changes are saved first, then synced: tags with 0/1 values go
 * to the gateway, which then opts out when no category is on, or opts in when permission is held.
 * Gateway calls are skipped while isReady() is false, but the IDs are still stored, so a later
 * restoreUserSession can rebind them.
 */
package com.velsano.toothbrush.push

import com.velsano.toothbrush.settings.LanguagePreferenceStore

class PushService(
    private val preferenceStore: PushPreferenceStore,
    private val pushGateway: PushGateway,
    private val languagePreferenceStore: LanguagePreferenceStore
) {
    /**
     * Read fresh from the store on each access, so a key saved by bindCurrentAlias is seen at
     * once.
     */
    private val currentAccountKey: String?
        get() = preferenceStore.getAccountKey()

    private val currentExternalId: String?
        get() = preferenceStore.getExternalId()

    fun getState(): PushSettingsState {
        val preferences = preferenceStore.getPreferences(currentAccountKey)
        return preferences.toState(
            notificationsPermissionGranted = pushGateway.hasPermission(),
            pushConfigured = pushGateway.isReady()
        )
    }

    fun restoreUserSession() {
        val accountKey = currentAccountKey ?: return
        bindCurrentAlias(accountKey)
        enablePushForBoundAlias()
    }

    fun onUserAuthenticated(userId: String) {
        if (userId.isBlank()) {
            return
        }
        bindCurrentAlias(userId)
        enablePushForBoundAlias()
    }

    fun onLanguageChanged() {
        // Rebinding with the same account key builds a new external ID from the newly selected
        // language, and bindCurrentAlias logs out the old one.
        val accountKey = currentAccountKey ?: return
        bindCurrentAlias(accountKey)
        enablePushForBoundAlias()
    }

    fun onUserLoggedOut() {
        val accountKey = currentAccountKey
        // The ID is captured before clearing; if none was stored, it is rebuilt from the account
        // key with the current language, which may differ from the language it was bound with.
        val externalId = currentExternalId ?: accountKey?.let(::buildExternalId)
        // Local IDs are cleared even when the gateway is not ready, so no later restore rebinds
        // the logged-out account.
        preferenceStore.clearAccountKey()
        preferenceStore.clearExternalId()
        if (!pushGateway.isReady()) {
            return
        }
        pushGateway.logout(externalId)
        pushGateway.optOut()
    }

    /**
     * Saves the switch for the current account, then syncs without prompting; the prompting path
     * is completeSystemMessagesChange, which does not save the switch itself.
     */
    fun updateSystemMessagesEnabled(enabled: Boolean): PushUpdateResult {
        preferenceStore.updateSystemMessagesEnabled(currentAccountKey, enabled)
        return syncCurrentState(requestPermissionIfNeeded = false)
    }

    /**
     * Writes no preference; it re-syncs whatever is stored and prompts for permission only when
     * enabling.
     */
    suspend fun completeSystemMessagesChange(enabled: Boolean): PushUpdateResult {
        return if (enabled) {
            syncCurrentStateWithPermissionPrompt()
        } else {
            syncCurrentState(requestPermissionIfNeeded = false)
        }
    }

    fun updateSharedMessagesEnabled(enabled: Boolean): PushUpdateResult {
        preferenceStore.updateSharedMessagesEnabled(currentAccountKey, enabled)
        return syncCurrentState(requestPermissionIfNeeded = false)
    }

    suspend fun completeSharedMessagesChange(enabled: Boolean): PushUpdateResult {
        return if (enabled) {
            syncCurrentStateWithPermissionPrompt()
        } else {
            syncCurrentState(requestPermissionIfNeeded = false)
        }
    }

    fun refreshState(): PushSettingsState = getState()

    private fun bindCurrentAlias(accountKey: String) {
        val externalId = buildExternalId(accountKey)
        // Read before saving; otherwise it would always equal the new ID, and the old alias would
        // never be logged out.
        val previousExternalId = currentExternalId
        preferenceStore.saveAccountKey(accountKey)
        preferenceStore.saveExternalId(externalId)
        if (!pushGateway.isReady()) {
            return
        }
        // With "u42_en" bound and the language switched to "fr", the gateway logs out "u42_en"
        // before logging in "u42_fr"; a blank or equal previous ID skips the logout.
        if (!previousExternalId.isNullOrBlank() && previousExternalId != externalId) {
            pushGateway.logout(previousExternalId)
        }
        pushGateway.login(externalId)
    }

    private fun enablePushForBoundAlias() {
        if (!pushGateway.isReady()) {
            return
        }
        pushGateway.optIn()
    }

    /**
     * Same flow as syncCurrentState, except that without permission it awaits requestPermission,
     * re-checks hasPermission and opts in only if permission is now granted.
     */
    private suspend fun syncCurrentStateWithPermissionPrompt(): PushUpdateResult {
        val preferences = preferenceStore.getPreferences(currentAccountKey)
        if (!pushGateway.isReady()) {
            return PushUpdateResult(
                state = preferences.toState(
                    notificationsPermissionGranted = false,
                    pushConfigured = false
                ),
                blockingMessage = "尚未配置推送服务，推送不会生效"
            )
        }

        // Tags are sent even when every category is off, so the gateway holds each switch's 0 or 1
        // before the opt-out below.
        applyTags(preferences)

        if (!preferences.hasAnyEnabledCategory) {
            pushGateway.optOut()
            return preferences.toUpdateResult(
                permissionGranted = pushGateway.hasPermission(),
                pushConfigured = true
            )
        }

        return if (pushGateway.hasPermission()) {
            pushGateway.optIn()
            preferences.toUpdateResult(
                permissionGranted = true,
                pushConfigured = true
            )
        } else {
            pushGateway.requestPermission(fallbackToSettings = true)
            val permissionGranted = pushGateway.hasPermission()
            if (permissionGranted) {
                pushGateway.optIn()
            }
            preferences.toUpdateResult(
                permissionGranted = permissionGranted,
                pushConfigured = true
            )
        }
    }

    /**
     * Applies the stored preferences without ever prompting; when permission is missing it neither
     * opts in nor opts out, and returns a blocking message.
     */
    private fun syncCurrentState(requestPermissionIfNeeded: Boolean): PushUpdateResult {
        val preferences = preferenceStore.getPreferences(currentAccountKey)
        if (!pushGateway.isReady()) {
            return PushUpdateResult(
                state = preferences.toState(
                    notificationsPermissionGranted = false,
                    pushConfigured = false
                ),
                blockingMessage = "尚未配置推送服务，推送不会生效"
            )
        }

        applyTags(preferences)

        if (!preferences.hasAnyEnabledCategory) {
            pushGateway.optOut()
            return preferences.toUpdateResult(
                permissionGranted = pushGateway.hasPermission(),
                pushConfigured = true
            )
        }

        return if (pushGateway.hasPermission()) {
            pushGateway.optIn()
            preferences.toUpdateResult(
                permissionGranted = true,
                pushConfigured = true
            )
        } else {
            preferences.toUpdateResult(
                permissionGranted = false,
                pushConfigured = true
            )
        }
    }

    private fun applyTags(preferences: PushPreferences) {
        pushGateway.addTags(
            mapOf(
                TAG_SYSTEM_MESSAGES to preferences.systemMessagesEnabled.toPushTagValue(),
                TAG_SHARED_MESSAGES to preferences.sharedMessagesEnabled.toPushTagValue()
            )
        )
    }

    private fun PushPreferences.toUpdateResult(
        permissionGranted: Boolean,
        pushConfigured: Boolean
    ): PushUpdateResult {
        val state = toState(
            notificationsPermissionGranted = permissionGranted,
            pushConfigured = pushConfigured
        )
        // The message appears only when some category is on but permission is missing; with both
        // off, shouldReceivePush is false, so the opt-out branch never gets one.
        val blockingMessage = if (state.shouldReceivePush && !permissionGranted) {
            "通知权限未开启，请允许系统通知后再接收推送"
        } else {
            null
        }
        return PushUpdateResult(
            state = state,
            blockingMessage = blockingMessage
        )
    }

    private fun PushPreferences.toState(
        notificationsPermissionGranted: Boolean,
        pushConfigured: Boolean
    ): PushSettingsState {
        return PushSettingsState(
            systemMessagesEnabled = systemMessagesEnabled,
            sharedMessagesEnabled = sharedMessagesEnabled,
            notificationsPermissionGranted = notificationsPermissionGranted,
            pushConfigured = pushConfigured
        )
    }

    private fun Boolean.toPushTagValue(): String {
        return if (this) "1" else "0"
    }

    /**
     * Account "u42" with selected tag "en" gives "u42_en", which PushPreferenceStore strips back
     * to "u42" when "en" is a known tag.
     */
    private fun buildExternalId(accountKey: String): String {
        return "${accountKey}_${languagePreferenceStore.getSelectedLanguageTag()}"
    }

    companion object {
        const val TAG_SYSTEM_MESSAGES = "system_messages_enabled"
        const val TAG_SHARED_MESSAGES = "shared_messages_enabled"
    }
}
