// Stands for Google's sign-in service: the Credential Manager system service with Google's provider (a Robolectric shadow).
package com.velsano.toothbrush.stubs.signin

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the Android Credential Manager system service with Google's "Sign in with Google"
 * provider behind it (what androidx.credentials reaches on Android 14 and later). A test uses it
 * with @Config(shadows = [ShadowCredentialManager::class]).
 *
 * The Google accounts signed in on the device are [accounts]; the user picks the first one, or
 * backs out of the picker when [userCancels]. The answer to a Sign in with Google request is a
 * Google ID token credential whose token is an unsigned JWT (alg "none") carrying iss, aud (the
 * request's web client id), sub, email, name, nonce, iat and exp.
 */
@Implements(value = android.credentials.CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    data class Account(val email: String, val name: String, val sub: String)

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions
            .firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            ?.let { GetSignInWithGoogleOption.createFrom(it.credentialRetrievalData) }
        val account = accounts.firstOrNull()
        executor.execute {
            when {
                userCancels -> callback.onError(
                    GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "User cancelled the selector"),
                )
                option == null || account == null -> callback.onError(
                    GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available"),
                )
                else -> {
                    val credential = GoogleIdTokenCredential.Builder()
                        .setId(account.email)
                        .setDisplayName(account.name)
                        .setIdToken(idToken(account, option.serverClientId, option.nonce))
                        .build()
                    callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data)))
                }
            }
        }
    }

    @Implementation
    fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void?, ClearCredentialStateException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        val accounts = mutableListOf<Account>()
        var userCancels = false

        private fun idToken(account: Account, audience: String, nonce: String?): String {
            val now = System.currentTimeMillis() / 1000
            val payload = JSONObject()
                .put("iss", "https://accounts.google.com").put("aud", audience).put("sub", account.sub)
                .put("email", account.email).put("name", account.name).put("iat", now).put("exp", now + 3600)
            if (nonce != null) payload.put("nonce", nonce)
            return "${encode("""{"alg":"none","typ":"JWT"}""")}.${encode(payload.toString())}."
        }

        private fun encode(json: String): String =
            Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
