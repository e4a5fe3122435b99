// Stands for Facebook's login service: the Facebook SDK's LoginManager with Facebook's login dialog behind it (a Robolectric shadow).
package com.velsano.toothbrush.stubs.signin

import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistryOwner
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.velsano.toothbrush.BuildConfig
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the Facebook SDK's LoginManager with Facebook's login dialog behind it. A test uses it
 * with @Config(shadows = [ShadowLoginManager::class, ShadowGraphRequest::class]). The SDK is never
 * initialised here, so the real constructor, which requires that, does not run.
 *
 * The Facebook account signed in on the device is [account]; the user confirms the dialog for it, or
 * backs out of the dialog when it is null. Each login issues a new access token for the account; the
 * tokens issued are [tokens], from which Graph's /me ([ShadowGraphRequest]) and the backend stand-in
 * tell whose a token is.
 */
@Implements(LoginManager::class)
class ShadowLoginManager {

    data class Account(val id: String, val name: String, val email: String)

    private val callbacks = mutableMapOf<CallbackManager, FacebookCallback<LoginResult>>()

    @Implementation
    protected fun __constructor__() {}

    @Implementation
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbacks[callbackManager] = callback
    }

    @Implementation
    fun unregisterCallback(callbackManager: CallbackManager) {
        callbacks.remove(callbackManager)
    }

    /** The dialog's answer reaches the registered callback later on the main thread, as the activity result would. */
    @Implementation
    fun logInWithReadPermissions(owner: ActivityResultRegistryOwner, callbackManager: CallbackManager, permissions: Collection<String>) {
        val account = account
        Handler(Looper.getMainLooper()).post {
            val callback = callbacks[callbackManager] ?: return@post
            if (account == null) return@post callback.onCancel()
            val token = AccessToken(UUID.randomUUID().toString(), BuildConfig.FACEBOOK_APP_ID, account.id, permissions,
                null, null, AccessTokenSource.CHROME_CUSTOM_TAB, null, null, null)
            tokens[token.token] = account
            callback.onSuccess(LoginResult(token, null, permissions.toSet(), emptySet()))
        }
    }

    /** The real one forgets the device's current token; the stand-in keeps none beyond [tokens], which stay valid. */
    @Implementation
    fun logOut() {}

    companion object {
        var account: Account? = null
        val tokens = mutableMapOf<String, Account>()
    }
}
