package com.velsano.toothbrush.navigation

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velsano.toothbrush.MainActivity
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.data.network.ServiceEndpointConfigs
import com.velsano.toothbrush.push.PushNavigationManager
import com.velsano.toothbrush.settings.LanguagePreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend

/** The navigation jobs through MainActivity, on a zh-CN device, with the app on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w400dp-h900dp")
class AppNavigationTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val session = BackendSession()
    private val authPrefs get() = context.getSharedPreferences("auth_state_prefs", Context.MODE_PRIVATE)

    private fun launch(signedIn: Boolean, region: String? = null): ActivityScenario<MainActivity> {
        if (signedIn) session.signIn()
        authPrefs.edit().putBoolean("logged_in", signedIn).putBoolean("agreement_accepted", signedIn).commit()
        region?.let { context.getSharedPreferences("region_preferences", 0).edit().putString("selected_region", it).commit() }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun text(value: String) = compose.onAllNodesWithText(value).onFirst()

    private fun show(value: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    }

    private fun back(scenario: ActivityScenario<MainActivity>) =
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun firstRunAgreementThenPhoneLogin() {
        val scenario = launch(signedIn = false)
        text("《用户协议》").performClick()
        show("用户协议")
        back(scenario)
        compose.onNodeWithTag("splashAgreeButton").performClick()
        show("请输入手机号")
        assertTrue(authPrefs.getBoolean("agreement_accepted", false))
    }

    @Test
    fun cancellingTheAgreementFinishesTheActivity() {
        val scenario = launch(signedIn = false)
        compose.onNodeWithTag("splashCancelButton").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun homeTabsDiscoveryCategoriesAndArticle() {
        val scenario = launch(signedIn = true)
        show("活动专区")
        text("使用指南").performClick()
        compose.onNodeWithContentDescription("紫色牙刷").assertExists()
        compose.onNodeWithTag("discoverySwipeArea").performTouchInput { swipeLeft() }
        compose.onNodeWithContentDescription("护牙科普图片").assertExists()
        compose.onNodeWithTag("discoveryContent").performClick()
        show("文章详情")
        back(scenario)
        text("设备").performClick()
        show("添加设备")
        text("我的").performClick()
        show("语言选择")
    }

    @Test
    fun languageRelabelsAtOnceAndIsKept() {
        launch(signedIn = true)
        show("发现")
        text("我的").performClick()
        text("语言选择").performClick()
        text("English").performClick()
        show("Language settings")
        assertEquals("en", LanguagePreferenceStore(context).getSelectedLanguageTag().take(2))
    }

    @Test
    fun regionChangesEndpointAndLogoutOpensItsLoginRoute() {
        launch(signedIn = true)
        show("发现")
        text("我的").performClick()
        text("地区设置").performClick()
        text("美国").performClick()
        show("语言选择")
        assertEquals(ServiceEndpointConfigs.NORTH_AMERICA_MQTT_DOMAIN, ApiClient.currentEndpointConfig().mqttDomain)
        compose.onNodeWithText("ID：", substring = true).performClick()
        text("退出登录").performClick()
        show("请输入邮箱")
        assertFalse(authPrefs.getBoolean("logged_in", true))
    }

    @Test
    fun registerLinkOnTheEmailLoginOpensTheRegistrationForm() {
        launch(signedIn = false, region = "UnitedStates")
        compose.onNodeWithTag("splashAgreeButton").performClick()
        show("还没有账号？立即注册")
        text("还没有账号？立即注册").performClick()
        show("下一步")
    }

    @Test
    fun expiredSessionReturnsToLogin() {
        val scenario = launch(signedIn = true)
        show("发现")
        Backend.advanceClock(400L * 24 * 3600 * 1000)
        // On resume the app refreshes its message settings; the refresh token is refused.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        show("请输入手机号")
        assertFalse(authPrefs.getBoolean("logged_in", true))
    }

    @Test
    fun pushRequestOpensItsRouteOnceHomeIsShown() {
        launch(signedIn = true)
        show("发现")
        PushNavigationManager.submitFromIntent(Intent().putExtra("target", "message_settings"))
        show("消息设置")
    }
}
