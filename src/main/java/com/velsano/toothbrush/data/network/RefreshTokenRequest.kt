package com.velsano.toothbrush.data.network

/**
 * 刷新 Token Request Body
 */
data class RefreshTokenRequest(
    val refresh_token: String,
)
