/*
 * Lists the app's language options and maps a stored tag or the system locale to one of them.
 */
package com.velsano.toothbrush.settings

import java.util.Locale

object AppLanguages {
    val SimplifiedChinese = AppLanguage(
        tag = "zh-Hans",
        label = "简体中文"
    )

    val TraditionalChinese = AppLanguage(
        tag = "zh-Hant",
        label = "繁体中文"
    )

    val English = AppLanguage(
        tag = "en",
        label = "English"
    )

    /**
     * Omits TraditionalChinese, so fromTag never returns it.
     */
    val supported = listOf(
        SimplifiedChinese,
        English
    )

    val knownTags = listOf(
        SimplifiedChinese.tag,
        TraditionalChinese.tag,
        English.tag
    )

    fun fromTag(tag: String?): AppLanguage {
        // Unmatched or null tags fall back to SimplifiedChinese, including "EN", because matching
        // is case-sensitive.
        return supported.firstOrNull { it.tag == tag } ?: SimplifiedChinese
    }

    fun fromSystemLocale(locale: Locale = Locale.getDefault()): AppLanguage {
        // Only the language code is checked, so zh-TW also yields SimplifiedChinese.
        return if (locale.language.equals("zh", ignoreCase = true)) {
            SimplifiedChinese
        } else {
            English
        }
    }
}
