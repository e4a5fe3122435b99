/*
 * Walks navigation jobs through MainActivity on a 400x900 dp zh-CN configuration, with the app
 * signed in or not through the shared preferences it reads at start. Screens are found by their
 * Chinese texts, tags and content descriptions. show waits up to 10 seconds for a text, and back
 * goes through the activity's back dispatcher. Backend and ShadowOneSignal stand in for the server
 * and for push delivery. Each test launches one scenario, which closeActivity closes afterwards.
 */
package com.velsano.toothbrush.navigation

import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velsano.toothbrush.MainActivity
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.data.network.ServiceEndpointConfigs
import com.velsano.toothbrush.data.provisioning.AddDeviceRequest
import com.velsano.toothbrush.push.PushPreferenceStore
import com.velsano.toothbrush.settings.LanguagePreferenceStore
import com.velsano.toothbrush.stubs.push.ShadowOneSignal
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.PairedDevice
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.backend.Backend

/** The navigation jobs through MainActivity, on a zh-CN device, with the app on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w400dp-h900dp")
class AppNavigationTest {
    /**
     * The empty rule launches nothing itself and attaches to the activity each test starts through
     * launch.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val session = BackendSession()
    /**
     * A getter, so each use reads the preferences afresh.
     */
    private val authPrefs get() = context.getSharedPreferences("auth_state_prefs", Context.MODE_PRIVATE)

    /**
     * Signs in first when asked, then writes logged_in and agreement_accepted, and optionally a
     * selected region, before launching. The app therefore starts in the matching state.
     */
    private fun launch(signedIn: Boolean, region: String? = null): ActivityScenario<MainActivity> {
        if (signedIn) session.signIn()
        // commit writes synchronously, so the values are stored before the activity starts.
        authPrefs.edit().putBoolean("logged_in", signedIn).putBoolean("agreement_accepted", signedIn).commit()
        region?.let { context.getSharedPreferences("region_preferences", 0).edit().putString("selected_region", it).commit() }
        // Kept in scenario so closeActivity can close it after the test.
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    // Closed after each test, so no reply to this test's app lands in the next one.
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeActivity() { scenario?.close() }

    /**
     * Takes the first match, because a text can appear in several nodes, for example a title and a
     * tab.
     */
    private fun text(value: String) = compose.onAllNodesWithText(value).onFirst()

    /**
     * Waits up to 10,000 ms for the text to be in the tree.
     */
    private fun show(value: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Goes through onBackPressedDispatcher, so back handlers registered by screens run.
     */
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
        // Agreeing is stored in the same key that launch writes.
        assertTrue(authPrefs.getBoolean("agreement_accepted", false))
    }

    @Test
    fun cancellingTheAgreementFinishesTheActivity() {
        val scenario = launch(signedIn = false)
        compose.onNodeWithTag("splashCancelButton").performClick()
        // Cancelling the first-run agreement leaves the activity finishing.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun homeTabsDiscoveryCategoriesAndArticle() {
        val scenario = launch(signedIn = true)
        show("活动专区")
        text("使用指南").performClick()
        compose.onNodeWithContentDescription("紫色牙刷").assertExists()
        // A left swipe on the discovery area moves to the next category, which shows a different
        // image.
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
        // Only the language part of the stored tag is compared.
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
        // Choosing 美国 switches ApiClient to the North America endpoint. After logout the email
        // login form opens, not the phone one.
        assertEquals(ServiceEndpointConfigs.NORTH_AMERICA_MQTT_DOMAIN, ApiClient.currentEndpointConfig().mqttDomain)
        compose.onNodeWithText("ID：", substring = true).performClick()
        text("退出登录").performClick()
        show("请输入邮箱")
        assertFalse(authPrefs.getBoolean("logged_in", true))
    }

    @Test
    fun registerLinkOpensTheRegistrationFormWhoseBackStepsFromThePasswordToTheEmail() {
        // The UnitedStates region leads to the email login route.
        val scenario = launch(signedIn = false, region = "UnitedStates")
        compose.onNodeWithTag("splashAgreeButton").performClick()
        show("还没有账号？立即注册")
        text("还没有账号？立即注册").performClick()
        show("下一步")
        // The first text field takes the email and the second the code.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("new@example.com")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("1234")
        // Taps 21 dp left of the agreement text and 11 dp down, outside the text node itself.
        compose.onNodeWithText("我已阅读并同意", substring = true).performTouchInput { click(Offset(-21.dp.toPx(), 11.dp.toPx())) }
        text("下一步").performClick()
        show("正在注册账号")
        // The first back returns from the password step to the email step, and the second back
        // returns to login.
        back(scenario)
        show("下一步")
        back(scenario)
        show("还没有账号？立即注册")
    }

    @Test
    fun expiredSessionReturnsToLogin() {
        val scenario = launch(signedIn = true)
        show("发现")
        // 400 days puts the refresh token out of date as well.
        Backend.advanceClock(400L * 24 * 3600 * 1000)
        // On resume the app refreshes its message settings; the refresh token is refused.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        show("请输入手机号")
        assertFalse(authPrefs.getBoolean("logged_in", true))
    }

    @Test
    fun messageDeletedOnItsDetailLeavesThePage() {
        launch(signedIn = true)
        show("发现")
        text("设备").performClick()
        compose.onNodeWithContentDescription("通知", substring = true).performClick()
        show("欢迎使用")
        text("欢迎使用").performClick()
        show("删除")
        text("删除").performClick()
        show("暂无消息")
        // Deleting on the detail page removes the message on the backend too.
        assertEquals(0L, runBlocking { session.auth.getUserNotifications().getOrThrow().totalNum })
    }

    @Test
    fun deviceRenamedInItsSettingsIsRenamedInTheList() {
        val scenario = launch(signedIn = true)
        val did = "TB" + System.nanoTime()
        Backend.connectDevice(did)
        // The device is bound through the API after launch, so the app first sees it when the
        // device tab loads.
        runBlocking { ApiClient.deviceApi.addDevice(AddDeviceRequest("大宝", did, "CN", "Asia/Shanghai")) }
        show("发现")
        text("设备").performClick()
        show("大宝")
        text("大宝").performClick()
        compose.onNodeWithContentDescription("设置").performClick()
        text("设备名称").performClick()
        compose.onNodeWithTag("deviceSettingsRenameInput").performTextReplacement("浴室牙刷")
        text("确定").performClick()
        // The list home shows and opens devices from is brought up to date while settings are still
        // open, not only by a reload when home is back.
        var listed = listOf("大宝")
        // Each poll idles Compose and then reads the activity's DeviceViewModel, until its device
        // names are exactly the new name.
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            scenario.onActivity { listed = ViewModelProvider(it)[DeviceViewModel::class.java].uiState.value.devices.map(PairedDevice::name) }
            listed == listOf("浴室牙刷")
        }
    }

    @Test
    fun homeAsksForNotificationPermissionOnceThroughItsDialog() {
        launch(signedIn = true)
        show("开启通知")
        text("去设置").performClick()
        // 去设置 starts the system's app notification settings screen, and the dialog then goes away.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(context as Application).nextStartedActivity.action)
        compose.onAllNodesWithText("开启通知").assertCountEquals(0)
    }

    @Test
    fun loginBindsThePushUserAndLogoutOptsOut() {
        launch(signedIn = false)
        compose.onNodeWithTag("splashAgreeButton").performClick()
        val phone = session.newPhone()
        // Finds each input by its placeholder in the unmerged tree, where the placeholder text is
        // a descendant of the editable node.
        compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("请输入手机号")), useUnmergedTree = true).performTextInput(phone)
        text("获取验证码").performClick()
        compose.waitUntil(10_000) { Backend.lastCode(phone) != null }
        compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("请输入验证码")), useUnmergedTree = true)
            .performTextInput(Backend.lastCode(phone)!!)
        compose.onNodeWithText("我已阅读并同意", substring = true).performTouchInput { click(Offset(-21.dp.toPx(), 11.dp.toPx())) }
        text("登录").performClick()
        show("发现")
        // Idles the main looper on every poll so queued main-thread work runs before the push
        // external id is checked.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowOneSignal.externalId != null }
        assertEquals(PushPreferenceStore(context).getExternalId(), ShadowOneSignal.externalId)
        assertTrue(ShadowOneSignal.optedIn)
        text("我的").performClick()
        compose.onNodeWithText("ID：", substring = true).performClick()
        text("退出登录").performClick()
        show("请输入手机号")
        // Logout clears the push external id and opts out.
        assertNull(ShadowOneSignal.externalId)
        assertFalse(ShadowOneSignal.optedIn)
    }

    @Test
    fun tappedNotificationOpensItsRouteOnceHomeIsShown() {
        launch(signedIn = true)
        show("发现")
        // A tapped notification whose target is message_settings opens the message settings once
        // home is shown.
        ShadowOneSignal.deliver(JSONObject().put("target", "message_settings"), tapped = true)
        show("消息设置")
    }

    @Test
    fun tappedBatteryNotificationOpensTheDetailOfADeviceNotOpenedBefore() {
        launch(signedIn = true)
        show("发现")
        val did = "TB" + System.nanoTime()
        Backend.connectDevice(did)
        runBlocking { check(ApiClient.deviceApi.addDevice(AddDeviceRequest("二宝", did, "CN", "Asia/Shanghai")).isSuccess) }
        // The device was bound after home loaded, so the detail must be opened for a device the
        // app had not loaded before.
        ShadowOneSignal.deliver(JSONObject().put("type", "toothbrush_device_battery_low").put("did", did), tapped = true)
        show("二宝")
    }

    @Test
    fun silentWakeMessageRefreshesTheOpenDevice() {
        launch(signedIn = true)
        show("发现")
        // The device shows offline until Backend.connectDevice; a silent (untapped) wake push for
        // its did must then refresh the open detail to online.
        val did = "TB" + System.nanoTime() // bound, but not yet connected to the cloud
        runBlocking { check(ApiClient.deviceApi.addDevice(AddDeviceRequest("大宝", did, "CN", "Asia/Shanghai")).isSuccess) }
        text("设备").performClick()
        show("大宝")
        text("大宝").performClick()
        show("离线")
        Backend.connectDevice(did)
        ShadowOneSignal.deliver(JSONObject().put("type", "toothbrush_device_wake").put("did", did), tapped = false)
        show("在线")
    }
}
