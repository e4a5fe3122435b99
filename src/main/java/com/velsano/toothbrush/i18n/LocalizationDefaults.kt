package com.velsano.toothbrush.i18n

import com.velsano.toothbrush.settings.AppLanguages

// The language tags AppLocalizer.t() compares against.
object LocalizationDefaults {
    val DEFAULT_LANGUAGE_TAG = AppLanguages.SimplifiedChinese.tag
    const val KOREAN_LANGUAGE_TAG = "ko"

    /** "en-GB" gives "en", "ko-KR" gives "ko"; null and every other tag give the default. */
    fun normalizeLanguageTag(tag: String?): String = when {
        tag.orEmpty().startsWith("en", ignoreCase = true) -> AppLanguages.English.tag
        tag.orEmpty().startsWith(KOREAN_LANGUAGE_TAG, ignoreCase = true) -> KOREAN_LANGUAGE_TAG
        else -> DEFAULT_LANGUAGE_TAG
    }
}
