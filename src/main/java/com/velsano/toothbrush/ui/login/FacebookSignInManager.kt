/*
 * Runs a Facebook login as one suspend call. It checks the build-config credentials, suspends on
 * the SDK login dialog, then suspends on a Graph "me" request for id, name and email. Last, it
 * exchanges the access token with the backend through AuthRepository, which yields LoggedIn or
 * NeedsEmailBinding. Failures are logged and converted by normalizeFacebookSignInThrowable, but
 * coroutine cancellation is rethrown. The login helper unregisters its SDK callback on success,
 * cancel, error and coroutine cancellation.
 */
package com.velsano.toothbrush.ui.login

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.velsano.toothbrush.BuildConfig
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.data.network.FacebookLoginBackendResult
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class FacebookSignInManager(
    private val authRepository: AuthRepository
) {
    suspend fun signIn(activity: ComponentActivity): Result<FacebookSignInResult> {
        val clientToken = BuildConfig.FACEBOOK_CLIENT_TOKEN
        val appId = BuildConfig.FACEBOOK_APP_ID
        // This check returns before any SDK call, so a build without credentials never opens the
        // login dialog.
        if (clientToken.isBlank() || appId.isBlank()) {
            Log.w(TAG, "Facebook sign-in blocked: FACEBOOK_APP_ID or FACEBOOK_CLIENT_TOKEN is blank")
            return Result.failure(
                IllegalStateException("未配置 Facebook App ID 或 Client Token，请先在 local.properties 或 gradle.properties 中补充")
            )
        }
        // runCatching also catches CancellationException, so the onFailure handler rethrows it
        // rather than let a cancelled scope turn into a failed Result.
        return runCatching {
            Log.d(TAG, "Starting Facebook sign-in")
            val loginResult = requestFacebookLogin(activity)
            val accessToken = loginResult.accessToken
            val profile = fetchFacebookProfile(accessToken)
            Log.d(
                TAG,
                "Facebook credential received, userId=${profile.userId.ifBlank { "<blank>" }}, " +
                    "email=${maskForLog(profile.email)}"
            )
            Log.d(TAG, "Exchanging Facebook access token with backend")
            // getOrThrow sends a backend failure down the same onFailure path as SDK errors, where
            // it is logged and then normalized.
            when (authRepository.loginWithFacebookAccessToken(profile.accessToken).getOrThrow()) {
                is FacebookLoginBackendResult.LoggedIn -> {
                    Log.d(TAG, "Facebook sign-in completed, backend token exchange succeeded")
                    FacebookSignInResult.LoggedIn(profile)
                }
                FacebookLoginBackendResult.NeedsEmailBinding -> {
                    Log.d(TAG, "Facebook sign-in requires email binding before entering home")
                    FacebookSignInResult.NeedsEmailBinding(profile)
                }
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            Log.w(
                TAG,
                "Facebook sign-in failed: ${throwable::class.java.simpleName}: ${throwable.message}",
                throwable
            )
        }
        .mapFailure { normalizeFacebookSignInThrowable(it) }
    }

    /**
     * A failure to clear the SDK state is only logged, never thrown, so the caller's logout flow
     * goes on.
     */
    fun logout() {
        runCatching {
            LoginManager.getInstance().logOut()
            Log.d(TAG, "Facebook login state cleared")
        }.onFailure { throwable ->
            Log.w(TAG, "Failed to clear Facebook login state: ${throwable.message}", throwable)
        }
    }

    /**
     * Each call creates a new CallbackManager and registers it before the login starts, so the
     * callback is in place to receive the result.
     */
    private suspend fun requestFacebookLogin(activity: ComponentActivity): LoginResult {
        return suspendCancellableCoroutine { continuation ->
            val callbackManager = CallbackManager.Factory.create()
            val loginManager = LoginManager.getInstance()
            val callback = object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    loginManager.unregisterCallback(callbackManager)
                    // The isActive guard skips resuming when the caller was cancelled first.
                    if (continuation.isActive) {
                        continuation.resume(result)
                    }
                }

                override fun onCancel() {
                    loginManager.unregisterCallback(callbackManager)
                    if (continuation.isActive) {
                        // The user closing the dialog becomes FacebookLoginCancelledException,
                        // which normalization passes through and the UI filter hides.
                        continuation.resumeWithException(FacebookLoginCancelledException())
                    }
                }

                override fun onError(error: FacebookException) {
                    loginManager.unregisterCallback(callbackManager)
                    if (continuation.isActive) {
                        continuation.resumeWithException(error)
                    }
                }
            }
            loginManager.registerCallback(callbackManager, callback)
            // Unregistering on cancellation keeps a later SDK result from reaching an abandoned
            // continuation.
            continuation.invokeOnCancellation {
                loginManager.unregisterCallback(callbackManager)
            }
            loginManager.logInWithReadPermissions(
                activity,
                callbackManager,
                listOf("public_profile", "email")
            )
        }
    }

    private suspend fun fetchFacebookProfile(accessToken: AccessToken): FacebookLoginProfile {
        return suspendCancellableCoroutine { continuation ->
            val request = GraphRequest.newMeRequest(accessToken) { jsonObject, response ->
                if (!continuation.isActive) return@newMeRequest
                // The error text falls back in order: the user-facing message, then the technical
                // message, then a fixed default.
                val error = response?.error
                if (error != null) {
                    continuation.resumeWithException(
                        IllegalStateException(error.errorUserMessage ?: error.errorMessage ?: "获取 Facebook 用户信息失败")
                    )
                    return@newMeRequest
                }
                continuation.resume(
                    FacebookLoginProfile(
                        email = jsonObject?.optString("email").orEmpty(),
                        displayName = jsonObject?.optString("name").orEmpty(),
                        accessToken = accessToken.token,
                        // Fall back to the token's user id when the Graph response has no usable id
                        userId = jsonObject?.optString("id").orEmpty().ifBlank { accessToken.userId.orEmpty() }
                    )
                )
            }


            // Graph returns email only when it is named in fields. A missing email field becomes
            // an empty string above.
            request.parameters = Bundle().apply {
                putString("fields", "id,name,email")
            }
            // The request has no cancellation handler, so it still runs after cancellation, and
            // its callback returns early through the isActive check.
            request.executeAsync()
        }
    }

    /**
     * recoverCatching rethrows the transformed throwable, so a failure stays a failure with the
     * mapped exception, and a success passes through untouched.
     */
    private inline fun <T> Result<T>.mapFailure(
        transform: (Throwable) -> Throwable
    ): Result<T> {
        return recoverCatching { throwable ->
            throw transform(throwable)
        }
    }

    private fun maskForLog(email: String): String {
        if (email.isBlank()) return "<blank>"
        val parts = email.split("@")
        if (parts.size != 2) return "${email.take(3)}***"
        val local = parts[0]
        val domain = parts[1]
        val maskedLocal = local.takeIf { it.length <= 2 }?.let { "${it.first()}*" }
            ?: "${local.take(2)}***"
        return "$maskedLocal@$domain"
    }

    companion object {
        private const val TAG = "FacebookSignInManager"
    }
}
