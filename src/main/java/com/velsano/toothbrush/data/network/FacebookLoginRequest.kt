package com.velsano.toothbrush.data.network

/**
 * Facebook 登录 Request Body
 */
data class FacebookLoginRequest(
    val accessToken: String,
)
