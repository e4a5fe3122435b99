/*
 * Runs Google sign-in through AndroidX Credential Manager and exchanges the resulting ID token
 * with the backend. signIn checks the configured web client ID, creates a fresh nonce and verifies
 * Google Play services. It then requests a Sign in with Google credential, builds a
 * GoogleLoginProfile, and sends its ID token to AuthRepository, turning the backend answer into a
 * logged-in or email-binding result. Failures on that path are logged and replaced by the
 * throwable from normalizeGoogleSignInThrowable. clearCredentialState works on its own and only
 * logs its errors.
 */
package com.velsano.toothbrush.ui.login

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.util.Log

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse

import com.velsano.toothbrush.BuildConfig
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.data.network.GoogleLoginBackendResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import java.security.SecureRandom
import kotlin.coroutines.cancellation.CancellationException

/**
 * 基于 AndroidX Credential Manager 的 Google 登录管理器
 */
class GoogleSignInManager(context: Context, private val authRepository: AuthRepository) {
    /**
     * Created once per manager from the given context and shared by credential requests and
     * credential-state clearing.
     */
    private val credentialManager = CredentialManager.create(context)

    /**
     * 发起 Google 登录
     * @param activity 当前用于承载 Credential Manager UI 的 Activity
     * @return 成功时返回登录结果，失败时返回异常
     */
    suspend fun signIn(activity: Activity): Result<GoogleSignInResult> {
        val webClientId = BuildConfig.GOOGLE_WEB_CLIENT_ID
        // Returns a failure before any nonce, Play services check or credential UI, so a blank ID
        // never reaches Credential Manager.
        if (webClientId.isBlank()) {
            Log.w(TAG, "Google sign-in blocked: GOOGLE_WEB_CLIENT_ID is blank")
            return Result.failure(
                IllegalStateException(
                    "未配置 GOOGLE_WEB_CLIENT_ID，请先在 local.properties 或 gradle.properties 中补充"
                )
            )
        }

        // runCatching also catches coroutine cancellation, so onFailure rethrows
        // CancellationException to let it propagate. recoverCatching then rethrows every other
        // failure as its readable form, so the Result stays a failure carrying the mapped
        // throwable.
        return runCatching {
            // The same nonce goes into the credential request and into the profile, tying the
            // returned token to this attempt.
            val nonce = generateSecureRandomNonce()
            Log.d(TAG, "Starting Google sign-in, webClientIdSuffix=${webClientId.takeLast(8)}")
            // Throws on any non-SUCCESS status, which aborts before the credential UI is shown.
            ensureGooglePlayServicesAvailable(activity)

            val response = requestGoogleCredential(
                activity = activity,
                webClientId = webClientId,
                nonce = nonce
            )
            val profile = response.toGoogleLoginProfile(nonce)
            Log.d(
                TAG,
                "Credential received, type=${response.credential.type}, email=${profile.email.maskForLog()}"
            )

            Log.d(TAG, "Exchanging Google ID token with backend")
            // getOrThrow turns a backend failure into an exception inside runCatching, so it
            // follows the same logging and mapping path.
            when (authRepository.loginWithGoogleIdToken(profile.idToken).getOrThrow()) {
                is GoogleLoginBackendResult.LoggedIn -> {
                    Log.d(TAG, "Google sign-in completed, backend token exchange succeeded")
                    GoogleSignInResult.LoggedIn(profile)
                }

                // Both backend outcomes carry the profile, so the email-binding screen can reuse
                // the account data without signing in again.
                GoogleLoginBackendResult.NeedsEmailBinding -> {
                    Log.d(TAG, "Google sign-in requires email binding before entering home")
                    GoogleSignInResult.NeedsEmailBinding(profile)
                }
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            Log.w(
                TAG,
                "Google sign-in failed: ${throwable.javaClass.simpleName}: ${throwable.message}",
                throwable
            )
        }.recoverCatching { throwable ->
            throw throwable.toReadableException()
        }
    }

    /**
     * 清理当前 Credential Manager 中缓存的登录态
     */
    suspend fun clearCredentialState() {
        // Any error is logged and swallowed, so callers cannot tell whether clearing succeeded.
        runCatching {
            val request = ClearCredentialStateRequest()
            credentialManager.clearCredentialState(request)
            Log.d(TAG, "Credential state cleared")
        }.onFailure { throwable ->
            Log.w(TAG, "Failed to clear credential state: ${throwable.message}", throwable)
        }
    }

    private suspend fun requestGoogleCredential(
        activity: Activity,
        webClientId: String,
        nonce: String
    ): GetCredentialResponse {
        // Builds a request with the single Sign in with Google option, bound to the web client ID
        // and nonce.
        return requestCredential(
            activity = activity,
            request = GetCredentialRequest.Builder()
                .addCredentialOption(
                    GetSignInWithGoogleOption.Builder(webClientId)
                        .setNonce(nonce)
                        .build()
                )
                .build()
        )
    }

    private suspend fun requestCredential(
        activity: Activity,
        request: GetCredentialRequest
    ): GetCredentialResponse {
        // Suspends while the system UI runs; the Activity serves as the context that hosts that
        // UI.
        return credentialManager.getCredential(
            context = activity,
            request = request
        )
    }

    private fun GetCredentialResponse.toGoogleLoginProfile(nonce: String): GoogleLoginProfile {
        // Only a CustomCredential is accepted; any other credential type fails here before
        // parsing.
        val customCredential = credential as? CustomCredential
            ?: throw IllegalStateException("Google 登录返回了无法识别的凭据类型")
        // createFrom can throw GoogleIdTokenParsingException, which normalizeGoogleSignInThrowable
        // maps to its own message.
        val googleCredential = GoogleIdTokenCredential.createFrom(customCredential.data)
        return GoogleLoginProfile(
            email = googleCredential.id,
            displayName = googleCredential.displayName.orEmpty(),
            idToken = googleCredential.idToken,
            nonce = nonce
        )
    }

    private fun Throwable.toReadableException(): Throwable = normalizeGoogleSignInThrowable(this)

    private fun String.maskForLog(): String {
        if (isBlank()) return "<blank>"
        val parts = split("@")
        if (parts.size != 2) return "${take(3)}***"
        val local = parts[0]
        val domain = parts[1]
        val maskedLocal = if (local.length <= 2) {
            "${local.first()}*"
        } else {
            "${local.take(2)}***"
        }
        return "$maskedLocal@$domain"
    }

    /**
     * 生成安全的随机 nonce（默认 32 字节，Base64URL 无填充）
     */
    private fun generateSecureRandomNonce(byteLength: Int = 32): String {
        val randomBytes = ByteArray(byteLength)
        SecureRandom().nextBytes(randomBytes)
        // 32 random bytes encode to 43 URL-safe characters, with no padding and no line breaks.
        return Base64.encodeToString(randomBytes, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)
    }

    private fun ensureGooglePlayServicesAvailable(activity: Activity) {
        val availability = GoogleApiAvailability.getInstance()
        val status = availability.isGooglePlayServicesAvailable(activity)
        // The status code and whether the user can resolve it are logged, but resolution is not
        // attempted; an unmapped code falls back to a generic message.
        if (status != ConnectionResult.SUCCESS) {
            Log.w(
                TAG,
                "Google Play services unavailable, statusCode=$status, userResolvable=${
                    availability.isUserResolvableError(status)
                }"
            )
            throw IllegalStateException(
                mapGooglePlayServicesAvailabilityMessage(status)
                    ?: "当前设备的 Google Play 服务不可用，请检查系统环境后重试"
            )
        }
    }

    companion object {
        private const val TAG = "GoogleSignInManager"
    }
}
