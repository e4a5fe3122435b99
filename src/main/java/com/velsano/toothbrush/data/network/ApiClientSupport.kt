/*
 * Helpers for the network layer: regex masking of secrets in log lines, reading and setting Bearer
 * tokens on requests, counting a response's earlier attempts, and turning a token refresh reply
 * into TokenData.
 */
package com.velsano.toothbrush.data.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.Response

internal const val AUTHORIZATION_HEADER = "Authorization"

internal const val NETWORK_LOG_TAG = "OkHttp"

internal const val REFRESH_TOKEN_PATH = "/v1/auth/refresh"

internal val JSON_MEDIA_TYPE = "application/json".toMediaType()

/** 将 JSON 中指定字段的字符串值替换为 <redacted>。 */
internal fun String.redactJsonField(fieldName: String): String = replace(
    Regex("\"$fieldName\"\\s*:\\s*\"[^\"]*\""),
    "\"$fieldName\":\"<redacted>\""
)

/**
 * Matches only when the whole message is that header line, in any letter case. For example,
 * "authorization: abc" becomes "Authorization: <redacted>".
 */
internal fun String.redactHeaderLine(headerName: String): String = replace(
    Regex("^${Regex.escape(headerName)}\\s*:.*$", RegexOption.IGNORE_CASE),
    "$headerName: <redacted>"
)

/**
 * Returns the trimmed text after "Bearer ". For example, " Bearer abc " gives "abc", while a bare
 * "Bearer" or another scheme gives null.
 */
internal fun Request.bearerToken(): String? =
    header(AUTHORIZATION_HEADER)
        ?.trim()
        ?.takeIf { it.startsWith("Bearer ") }
        ?.removePrefix("Bearer ")
        ?.trim()
        ?.ifBlank { null }

internal fun Request.withBearerToken(accessToken: String): Request =
    newBuilder()
        .header(AUTHORIZATION_HEADER, "Bearer $accessToken")
        .build()

/**
 * Counts this response plus each priorResponse behind it, so a response with one earlier attempt
 * yields 2.
 */
internal val Response.responseCount: Int
    get() {
        var response: Response? = this
        var count = 1
        while (response?.priorResponse != null) {
            count += 1
            response = response?.priorResponse
        }
        return count
    }

/**
 * Returns null for a blank or non-object body, when neither state is OK nor code is 200, or when
 * accessToken is missing. For example, {"code":200,"data":{"accessToken":"a"}} yields
 * fallbackRefreshToken, type Bearer and expiresIn 0.
 */
internal fun parseRefreshTokenResponse(body: String, fallbackRefreshToken: String): TokenData? {
    if (body.isBlank()) return null
    val envelope = runCatching {
        JsonParser.parseString(body).asJsonObject
    }.getOrNull() ?: return null

    // state 为 OK 或 code 为 200 时视为成功。
    val accepted = envelope.stringOrNull("state") == "OK" ||
        envelope.intOrNull("code") == 200
    if (!accepted) return null

    val data = envelope.objectOrNull("data") ?: return null
    // Token fields may sit under data.token or directly in data.
    val token = data.objectOrNull("token") ?: data
    val accessToken = token.stringOrNull("accessToken").orEmpty()
    if (accessToken.isBlank()) return null
    return TokenData(
        accessToken = accessToken,
        refreshToken = token.stringOrNull("refreshToken").orEmpty().ifBlank { fallbackRefreshToken },
        tokenType = token.stringOrNull("tokenType").orEmpty().ifBlank { "Bearer" },
        expiresIn = token.intOrNull("expiresIn") ?: 0,
    )
}

private fun JsonObject.objectOrNull(name: String): JsonObject? =
    get(name)?.takeIf(JsonElement::isJsonObject)?.asJsonObject

/**
 * runCatching turns a value Gson cannot read as a string into null.
 */
private fun JsonObject.stringOrNull(name: String): String? =
    runCatching { get(name)?.takeIf { !it.isJsonNull }?.asString }.getOrNull()

private fun JsonObject.intOrNull(name: String): Int? =
    runCatching { get(name)?.takeIf { !it.isJsonNull }?.asInt }.getOrNull()
