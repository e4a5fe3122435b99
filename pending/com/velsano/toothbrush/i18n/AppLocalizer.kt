package com.velsano.toothbrush.i18n

/**
 * Shorthand that sends every lookup through AppLocalizer.
 */
fun String.localized(): String = AppLocalizer.localize(this)
