/*
 * Checks the order of calls PushService makes on its PushGateway when a user signs in, changes
 * language, toggles message categories and logs out. A recording gateway logs every call as a
 * string, and its permission answer is fixed, so each assertion compares the whole call list. The
 * alias passed to login and logout is built from the user id and the stored language tag.
 */
package com.velsano.toothbrush.push

import com.velsano.toothbrush.settings.LanguagePreferenceStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric gives a real Application for the preference stores.
 */
@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = PushPreferenceStore(context)
    /**
     * The language tag is saved before the service is built, so the first alias uses "en".
     */
    private val language = LanguagePreferenceStore(context).apply { saveSelectedLanguageTag("en") }

    /**
     * Logs each gateway call in order, always reports itself ready, and refuses every permission
     * request.
     */
    private class Recorder(var permission: Boolean) : PushGateway {
        val calls = mutableListOf<String>()
        override fun isReady() = true
        override fun login(externalId: String) { calls += "login $externalId" }
        override fun logout(externalId: String?) { calls += "logout $externalId" }
        override fun addTags(tags: Map<String, String>) { calls += "tags ${tags.values}" }
        override fun optIn() { calls += "in" }
        override fun optOut() { calls += "out" }
        override fun hasPermission() = permission
        override fun canRequestPermission() = true
        override suspend fun requestPermission(fallbackToSettings: Boolean): Boolean { calls += "ask"; return false }
    }

    @Test
    fun readyGatewayGetsAliasTagsAndOptState() = runBlocking {
        val gateway = Recorder(permission = false)
        val service = PushService(store, gateway, language)
        // Sign-in logs in with the alias "u2_en" and opts in.
        service.onUserAuthenticated("u2")
        language.saveSelectedLanguageTag("zh-Hans")
        // A language change logs out the old alias, logs in "u2_zh-Hans" and opts in again.
        service.onLanguageChanged()
        assertEquals(listOf("login u2_en", "in", "logout u2_en", "login u2_zh-Hans", "in"), gateway.calls)
        gateway.calls.clear()
        // Turning a category on asks for permission; without it the result says so.
        val result = service.completeSystemMessagesChange(true)
        assertEquals("通知权限未开启，请允许系统通知后再接收推送", result.blockingMessage)
        service.updateSharedMessagesEnabled(false)
        // Across both changes the gateway sees tags, one permission request, tags with every value
        // "0", and an opt-out, because the request returned false.
        assertEquals(listOf("tags [0, 1]", "ask", "tags [0, 0]", "out"), gateway.calls)
        service.onUserLoggedOut()
        // The fifth call is the logout, and it uses the alias for the current language tag, not
        // the one used at sign-in.
        assertEquals("logout u2_zh-Hans", gateway.calls[4])
    }
}
