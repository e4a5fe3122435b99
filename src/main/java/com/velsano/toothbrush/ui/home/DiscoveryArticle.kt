/*
 * Holds one discovery article's category id, title, summary and date text.
 */
package com.velsano.toothbrush.ui.home

data class DiscoveryArticle(
    val categoryId: String,
    val title: String,
    val summary: String,
    val date: String,
)
