package com.velsano.toothbrush.data.network

/**
 * Google 登录 Request Body
 */
data class GoogleLoginRequest(
    val idToken: String,
)
