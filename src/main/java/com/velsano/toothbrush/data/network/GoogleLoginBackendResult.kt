/*
 * Two Google login outcomes: received token data, or a required email binding.
 */
package com.velsano.toothbrush.data.network

/**
 * Google 登录后端结果。
 */
sealed interface GoogleLoginBackendResult {
    data class LoggedIn(val tokenData: TokenData) : GoogleLoginBackendResult
    data object NeedsEmailBinding : GoogleLoginBackendResult
}
