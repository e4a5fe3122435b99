/*
 * Keeps the chosen language tag in private SharedPreferences and passes every read and write
 * through AppLanguages, so only supported tags come back.
 */
package com.velsano.toothbrush.settings

import android.content.Context

class LanguagePreferenceStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getSelectedLanguageTag(): String {
        val selectedTag = prefs.getString(KEY_LANGUAGE_TAG, null)
        // With nothing saved, the system locale decides and nothing is written back, so the result
        // follows the locale until a save.
        return if (selectedTag != null) {
            AppLanguages.fromTag(selectedTag).tag
        } else {
            AppLanguages.fromSystemLocale().tag
        }
    }

    fun saveSelectedLanguageTag(tag: String) {
        // Resolving first stores an unsupported tag as zh-Hans.
        val resolvedTag = AppLanguages.fromTag(tag).tag
        prefs.edit().putString(KEY_LANGUAGE_TAG, resolvedTag).apply()
    }

    companion object {
        private const val PREFS_NAME = "language_preferences"
        private const val KEY_LANGUAGE_TAG = "selected_language_tag"
    }
}
