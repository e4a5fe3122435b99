/*
 * Rewrites a URL's scheme, host and port to those of a configured API base, keeping its own path
 * and query.
 */
package com.velsano.toothbrush.data.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

fun HttpUrl.withServiceEndpoint(apiBaseUrl: String): HttpUrl {
    val endpointUrl = apiBaseUrl.withTrailingSlash().toHttpUrl()
    // With no explicit port in the base, HttpUrl gives the scheme's default port, 80 or 443.
    return newBuilder()
        .scheme(endpointUrl.scheme)
        .host(endpointUrl.host)
        .port(endpointUrl.port)
        .build()
}

private fun String.withTrailingSlash(): String =
    if (endsWith("/")) {
        this
    } else {
        "$this/"
    }
