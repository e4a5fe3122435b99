package com.velsano.toothbrush.data.network

/**
 * 密码登录 Request Body
 */
data class LoginPasswordRequest(
    val key: String,
    val type: String,
    val password: String,
)
