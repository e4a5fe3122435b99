/*
 * Holds an access and refresh token pair, a token type defaulting to "Bearer", and expiresIn.
 */
package com.velsano.toothbrush.data.network

data class TokenData(
    val accessToken: String = "",
    val refreshToken: String = "",
    val tokenType: String = "Bearer",
    val expiresIn: Int = 0
)
