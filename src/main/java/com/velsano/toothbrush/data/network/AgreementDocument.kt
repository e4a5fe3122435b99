/*
 * Agreement page content as an optional URL and optional HTML.
 */
package com.velsano.toothbrush.data.network

data class AgreementDocument(
    val url: String? = null,
    val html: String? = null
)
