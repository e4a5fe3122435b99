/*
 * Retries requests rejected with an auth challenge by swapping in a fresh bearer token. On a
 * failed response, it refreshes through a separate client, stores the new token pair and resends
 * the original request with the new token. A lock lets concurrent failures share one refresh. Any
 * refresh failure clears the stored tokens and notifies the main thread.
 */
package com.velsano.toothbrush.data.network

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import okhttp3.Authenticator
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

class RefreshTokenAuthenticator(
    private val tokenManagerProvider: () -> TokenManager?,
    private val baseUrl: String,
    private val baseUrlProvider: () -> String = { baseUrl },
    private val acceptLanguageProvider: () -> String = { "zh" },
    private val refreshClient: OkHttpClient = OkHttpClient.Builder().build(),
    private val gson: Gson = Gson(),
    private val onSessionExpired: () -> Unit = {}
) : Authenticator {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun authenticate(route: Route?, response: Response): Request? {
        // Returning null stops retrying, so a failed refresh call cannot trigger another refresh.
        if (response.request.url.encodedPath == "/v1/auth/refresh") return null
        // Caps retries so that a token the server keeps rejecting cannot loop forever.
        if (response.responseCount >= 2) return null

        val failedToken = response.request.bearerToken() ?: return null
        val tokenManager = tokenManagerProvider() ?: return null
        val refreshToken = tokenManager.getRefreshToken() ?: return expireSession(tokenManager)

        synchronized(this) {
            // Another request may already have refreshed the token; reuse it instead of refreshing again.
            val currentAccessToken = tokenManager.getAccessToken()
            if (!currentAccessToken.isNullOrBlank() && currentAccessToken != failedToken) {
                return response.request.withBearerToken(currentAccessToken)
            }

            val refreshed = refreshToken(refreshToken) ?: return expireSession(tokenManager)
            tokenManager.saveTokens(
                accessToken = refreshed.accessToken,
                refreshToken = refreshed.refreshToken.ifBlank { refreshToken }
            )
            return response.request.withBearerToken(refreshed.accessToken)
        }
    }

    private fun refreshToken(refreshToken: String): TokenData? {
        val url = runCatching {
            baseUrlProvider().toHttpUrl().resolve("v1/auth/refresh")
        }.getOrNull() ?: return null

        val request = Request.Builder()
            .url(url)
            .header("Accept-Language", acceptLanguageProvider())
            .post(
                gson.toJson(RefreshTokenRequest(refreshToken))
                    .toRequestBody(JSON_MEDIA_TYPE)
            )
            .build()

        return runCatching {
            refreshClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                parseRefreshTokenResponse(response.body?.string().orEmpty(), refreshToken)
            }
        }.getOrNull()
    }

    private fun expireSession(tokenManager: TokenManager): Request? {
        tokenManager.clearTokens()
        // Posted so that the callback runs on the main thread rather than the network thread that
        // calls authenticate.
        mainHandler.post { onSessionExpired() }
        return null
    }
}
