/*
 * Turns auth responses that carry a token either nested or as flat fields into one TokenData, read
 * through resolvedToken.
 */
package com.velsano.toothbrush.data.network

/**
 * 认证中通用的 token 对象包装。
 * 使用时请通过 [resolvedToken] 取得统一TokenData；未嵌套 token 时由平铺字段组装。
 */
data class TokenWrapper(
    val token: TokenData? = null,
    val accessToken: String = "",
    val refreshToken: String = "",
    val tokenType: String = "",
    val expiresIn: Int = 0
) {
    /**
     * A nested token wins; otherwise accessToken "abc" with an empty tokenType builds a TokenData
     * typed "Bearer", and an empty accessToken yields null.
     */
    val resolvedToken: TokenData?
        get() = token ?: when {
            accessToken.isNotEmpty() -> TokenData(
                accessToken = accessToken,
                refreshToken = refreshToken,
                tokenType = tokenType.ifEmpty { "Bearer" },
                expiresIn = expiresIn
            )
            else -> null
        }
}

/**
 * 认证相关API响应别名
 */
typealias LoginResponse = TokenWrapper
typealias RefreshTokenResponse = TokenWrapper
