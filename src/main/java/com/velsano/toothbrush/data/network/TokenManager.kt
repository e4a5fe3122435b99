/*
 * Keeps login state in one private SharedPreferences file: access and refresh tokens, user ID and
 * push external ID, each read as a nullable string. Writes use apply, so they reach memory at once
 * and disk later in the background. Logged-in status rests only on an access token being present,
 * and clearTokens removes all four keys in one edit.
 */
package com.velsano.toothbrush.data.network

import android.content.Context

class TokenManager(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "auth_tokens"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_PUSH_EXTERNAL_ID = "push_external_id"
    }

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    /**
     * Both tokens go in one edit, so readers see the pair change together, and the stored user ID
     * is left as it was.
     */
    fun saveTokens(accessToken: String, refreshToken: String) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    fun saveUserId(userId: String) {
        prefs.edit().putString(KEY_USER_ID, userId).apply()
    }

    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    fun savePushExternalId(externalId: String) {
        prefs.edit().putString(KEY_PUSH_EXTERNAL_ID, externalId).apply()
    }

    fun getPushExternalId(): String? = prefs.getString(KEY_PUSH_EXTERNAL_ID, null)

    fun clearTokens() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_PUSH_EXTERNAL_ID)
            .apply()
    }

    fun isLoggedIn(): Boolean = getAccessToken() != null
}
