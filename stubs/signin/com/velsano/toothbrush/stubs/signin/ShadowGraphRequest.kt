// Stands for Facebook's Graph API answering the app's /me request (a Robolectric shadow).
package com.velsano.toothbrush.stubs.signin

import android.os.Handler
import android.os.Looper
import com.facebook.GraphRequest
import com.facebook.GraphRequestAsyncTask
import com.facebook.GraphResponse
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the Graph API behind GraphRequest.executeAsync, for the /me request that
 * GraphRequest.newMeRequest builds. A test uses it with ShadowLoginManager.
 *
 * /me answers for the account the request's access token was issued to ([ShadowLoginManager.tokens]),
 * with the fields the request asks for (id and name by default), later on the main thread.
 */
@Implements(GraphRequest::class)
class ShadowGraphRequest {
    @RealObject
    private lateinit var request: GraphRequest

    @Implementation
    fun executeAsync(): GraphRequestAsyncTask? {
        val account = ShadowLoginManager.tokens.getValue(request.accessToken!!.token)
        val fields = (request.parameters.getString("fields") ?: "id,name").split(',')
        val me = JSONObject(mapOf("id" to account.id, "name" to account.name, "email" to account.email).filterKeys { it in fields })
        Handler(Looper.getMainLooper()).post { request.callback?.onCompleted(GraphResponse(request, null, me.toString(), me)) }
        return null
    }
}
