package com.velsano.toothbrush.stubs.signin

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for Google's "Sign in with Google" service: the Credential Manager provider that Google
 * Play services supplies on a device. androidx.credentials finds it the way it finds the real one,
 * through a service's CREDENTIAL_PROVIDER_KEY meta-data ([install] registers that service).
 *
 * The accounts signed in on the device are [accounts]; the user picks the first one, or backs out
 * when [userCancels]. The answer is a Google ID token credential whose token is an unsigned JWT
 * (alg "none") with iss, aud (the request's web client id), sub, email, name, nonce, iat and exp.
 */
class GoogleAccountProvider(@Suppress("unused") private val context: Context) : CredentialProvider {

    data class Account(val email: String, val name: String, val sub: String)

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val account = accounts.firstOrNull()
        executor.execute {
            when {
                userCancels -> callback.onError(GetCredentialCancellationException("User cancelled the selector"))
                option == null || account == null -> callback.onError(NoCredentialException("No credentials available"))
                else -> callback.onResult(
                    GetCredentialResponse(
                        GoogleIdTokenCredential.Builder()
                            .setId(account.email)
                            .setDisplayName(account.name)
                            .setIdToken(idToken(account, option.serverClientId, option.nonce))
                            .build(),
                    ),
                )
            }
        }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
    }

    companion object {
        val accounts = mutableListOf<Account>()
        var userCancels = false

        /** Registers the provider service in the app's package, as the library's manifest entry would. */
        fun install(context: Context) {
            shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = context.packageName
                name = "$packageName.GoogleAccountProviderHolder"
                applicationInfo = context.applicationInfo
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleAccountProvider::class.java.name)
                }
            })
        }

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
