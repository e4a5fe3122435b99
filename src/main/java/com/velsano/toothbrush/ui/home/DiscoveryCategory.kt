package com.velsano.toothbrush.ui.home

/**
 * One Discovery chip: id picks the content shown (and the article of that category), label is the
 * untranslated chip text.
 */
data class DiscoveryCategory(
    val id: String,
    val label: String,
)
