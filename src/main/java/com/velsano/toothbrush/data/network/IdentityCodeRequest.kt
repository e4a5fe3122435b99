package com.velsano.toothbrush.data.network

/**
 * 身份认证验证码 Request Body
 */
data class IdentityCodeRequest(
    val code: String,
)
