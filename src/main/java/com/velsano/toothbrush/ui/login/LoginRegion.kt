/*
 * Maps the login page's region choice to the language tag the app should use, and picks a region
 * back from a language tag, with mainland China as the fallback.
 */
package com.velsano.toothbrush.ui.login

import com.velsano.toothbrush.settings.AppLanguages

/**
 * Account region selected at the login page.
 */
enum class LoginRegion(
    val label: String,
    val languageTag: String,
) {
    MainlandChina(label = "中国大陆", languageTag = AppLanguages.SimplifiedChinese.tag),
    UnitedStates(label = "美国", languageTag = AppLanguages.English.tag);

    companion object {
        val supported: List<LoginRegion> = listOf(MainlandChina, UnitedStates)

        fun forLanguageTag(languageTag: String): LoginRegion = when {
            // This is a case-insensitive prefix match, so any tag that begins with the English
            // tag, regional variants included, maps to UnitedStates; every other tag maps to
            // MainlandChina.
            languageTag.startsWith(AppLanguages.English.tag, ignoreCase = true) -> UnitedStates
            else -> MainlandChina
        }
    }
}
