/*
 * Two Facebook login outcomes: received token data, or a required email binding.
 */
package com.velsano.toothbrush.data.network

/**
 * Facebook 登录后端结果。
 */
sealed interface FacebookLoginBackendResult {
    data class LoggedIn(val tokenData: TokenData) : FacebookLoginBackendResult
    data object NeedsEmailBinding : FacebookLoginBackendResult
}
