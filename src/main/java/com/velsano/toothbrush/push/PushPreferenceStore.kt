/*
 * Persists per-account push category switches, plus the current push external ID and account key,
 * in a private SharedPreferences file. Category flags are stored under keys suffixed with the
 * account key, so each account keeps its own switches. Reads fall back to the file-level defaults
 * where nothing was saved. All writes use apply, which updates memory at once and writes to disk
 * in the background. When no account key was saved, getAccountKey rebuilds one by stripping a
 * known language suffix from the stored external ID.
 */
package com.velsano.toothbrush.push

import android.content.Context

import com.velsano.toothbrush.settings.AppLanguages

private const val DEFAULT_SYSTEM_MESSAGES_ENABLED = false

private const val DEFAULT_SHARED_MESSAGES_ENABLED = true

class PushPreferenceStore(
    context: Context
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getPreferences(accountKey: String?): PushPreferences {
        return PushPreferences(
            systemMessagesEnabled = prefs.getBoolean(
                keyFor(KEY_SYSTEM_MESSAGES_ENABLED, accountKey),
                DEFAULT_SYSTEM_MESSAGES_ENABLED
            ),
            sharedMessagesEnabled = prefs.getBoolean(
                keyFor(KEY_SHARED_MESSAGES_ENABLED, accountKey),
                DEFAULT_SHARED_MESSAGES_ENABLED
            )
        )
    }

    fun updateSystemMessagesEnabled(accountKey: String?, enabled: Boolean) {
        prefs.edit().putBoolean(keyFor(KEY_SYSTEM_MESSAGES_ENABLED, accountKey), enabled).apply()
    }

    fun updateSharedMessagesEnabled(accountKey: String?, enabled: Boolean) {
        prefs.edit().putBoolean(keyFor(KEY_SHARED_MESSAGES_ENABLED, accountKey), enabled).apply()
    }

    fun saveExternalId(externalId: String) {
        prefs.edit().putString(KEY_EXTERNAL_ID, externalId).apply()
    }

    fun getExternalId(): String? = prefs.getString(KEY_EXTERNAL_ID, null)

    fun saveAccountKey(accountKey: String) {
        prefs.edit().putString(KEY_ACCOUNT_KEY, accountKey).apply()
    }

    fun getAccountKey(): String? {
        // A stored blank key counts as absent, so the key derived from the external ID is tried
        // next.
        return prefs.getString(KEY_ACCOUNT_KEY, null)?.takeIf { it.isNotBlank() }
            ?: deriveAccountKeyFromExternalId(getExternalId())
    }

    fun clearExternalId() {
        prefs.edit().remove(KEY_EXTERNAL_ID).apply()
    }

    fun clearAccountKey() {
        prefs.edit().remove(KEY_ACCOUNT_KEY).apply()
    }

    /**
     * Null or blank account keys map to the bare base key, so all signed-out switches share one
     * slot; account "u42" gives "system_messages_enabled_u42".
     */
    private fun keyFor(baseKey: String, accountKey: String?): String {
        return if (accountKey.isNullOrBlank()) {
            baseKey
        } else {
            "${baseKey}_$accountKey"
        }
    }

    private fun deriveAccountKeyFromExternalId(externalId: String?): String? {
        if (externalId.isNullOrBlank()) {
            return null
        }
        // Takes the first tag, in knownTags order, whose "_tag" ends the ID: if "en" is known,
        // "u42_en" yields "u42"; an ID with no known suffix is returned whole.
        val languageSuffix = AppLanguages.knownTags
            .map { "_$it" }
            .firstOrNull { externalId.endsWith(it) }
        return if (languageSuffix != null) {
            externalId.removeSuffix(languageSuffix)
        } else {
            externalId
        }
    }

    companion object {
        private const val PREFS_NAME = "push_preferences"
        private const val KEY_SYSTEM_MESSAGES_ENABLED = "system_messages_enabled"
        private const val KEY_SHARED_MESSAGES_ENABLED = "shared_messages_enabled"
        private const val KEY_EXTERNAL_ID = "external_id"
        private const val KEY_ACCOUNT_KEY = "account_key"
    }
}
