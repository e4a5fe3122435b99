/*
 * Pairs a language tag used for lookup and storage with its display label.
 */
package com.velsano.toothbrush.settings

data class AppLanguage(
    val tag: String,
    val label: String
)
