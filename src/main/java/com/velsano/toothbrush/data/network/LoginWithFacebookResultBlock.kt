/*
 * Exchanges a Facebook access token for the app's own token. It posts the token to the Facebook
 * login endpoint and logs only the token's length and the response status. It throws on failure or
 * when no token comes back, and otherwise saves the token through the repository before returning
 * it.
 */
package com.velsano.toothbrush.data.network

import android.util.Log

class LoginWithFacebookResultBlock(
    private val accessToken: String,
    private val repository: AuthRepository,
) {

    suspend operator fun invoke(): FacebookLoginBackendResult.LoggedIn {

        Log.d(
            "AuthRepository",
            "Calling Facebook login API, path=v1/auth/login/facebook, tokenLength=${accessToken.length}"
        )

        val response = repository.api.loginWithFacebook(FacebookLoginRequest(accessToken))

        Log.d(
            "AuthRepository",
            "Facebook login API returned, isSuccess=${response.isSuccess}, " +
                    "code=${response.code}, state=${response.state}, message=${response.errorMessage.ifBlank { "<empty>" }}"
        )

        if (!response.isSuccess) {
            throw response.toApiException("Facebook 登录失败", response.resolveErrorCode())
        }

        // A successful response that lacks data or a resolvable token still fails, with the code
        // NO_TOKEN.
        val token = response.data?.resolvedToken
            ?: throw ApiException("NO_TOKEN", "Facebook 登录未返回 token")

        repository.saveTokenData(token)
        return FacebookLoginBackendResult.LoggedIn(token)
    }
}
