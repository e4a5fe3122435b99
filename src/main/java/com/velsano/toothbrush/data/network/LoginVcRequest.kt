package com.velsano.toothbrush.data.network

/**
 * 验证码登录 Request Body
 */
data class LoginVcRequest(
    val key: String,
    val type: String,
    val code: String,
)
