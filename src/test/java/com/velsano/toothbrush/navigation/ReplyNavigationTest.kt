/*
 * Drives MainActivity end to end under Robolectric with a Chinese locale, a fixed screen size and
 * shadowed social login, and checks which screens follow each backend reply. Each test seeds
 * stored preferences before it launches the activity, so the app chooses its first route from
 * them. It then finds screens by their visible Chinese text and waits for that text, because the
 * screens' coroutines run on a StandardTestDispatcher and finish only after the test's waits let
 * them. The tests cover binding an email on a first social login, a plain email login, and a
 * consent revoked on the server. Each flow ends by checking that Back from home finishes the
 * activity or that no stale screen stays behind.
 */
package com.velsano.toothbrush.navigation

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velsano.toothbrush.MainActivity
import com.velsano.toothbrush.data.network.AgreementRepository
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.stubs.signin.ShadowGraphRequest
import com.velsano.toothbrush.stubs.signin.ShadowLoginManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend

/**
 * Navigation that follows a backend reply, through MainActivity on the stand-ins (Facebook login, the
 * latest-agreement check), so the screens' coroutines run on a standard test dispatcher.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w400dp-h900dp", shadows = [ShadowLoginManager::class, ShadowGraphRequest::class])
class ReplyNavigationTest {
    /**
     * The rule is empty because ActivityScenario launches the activity itself, and effectContext
     * makes the composition's effects run on the test dispatcher, so the waitUntil loops below let
     * them progress.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    /**
     * Application context, used to seed and read the same shared preferences the app reads.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Talks to the backend directly, outside the UI, to set up accounts and server state.
     */
    private val session = BackendSession()
    /**
     * A getter and not a stored value, so every read fetches the preferences again after the app
     * has written them.
     */
    private val authPrefs get() = context.getSharedPreferences("auth_state_prefs", Context.MODE_PRIVATE)

    /**
     * Several nodes can carry the same text, for example during a page transition, so this takes
     * the first one and does not fail on duplicates.
     */
    private fun text(value: String) = compose.onAllNodesWithText(value).onFirst()

    /**
     * Counts matching nodes without asserting, so it can run inside waitUntil while screens come
     * and go.
     */
    private fun count(value: String) = compose.onAllNodesWithText(value).fetchSemanticsNodes().size

    /**
     * Polls for up to 10 s until some node shows the text, which lets the app's coroutines and
     * navigation finish first.
     */
    private fun show(value: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun newAccountBindsItsEmailThenTheBoundAccountLogsStraightIn() {
        // nanoTime keeps the address new on every run, so the backend treats it as an account it
        // has not seen.
        val email = "fb${System.nanoTime()}@example.com"
        // The shadowed login manager returns this account when the social login button is pressed.
        ShadowLoginManager.account = ShadowLoginManager.Account("fb-$email", "F", email)
        // commit() writes the region synchronously, before the activity reads it, so the app
        // starts on the email login route that UnitedStates selects.
        context.getSharedPreferences("region_preferences", 0).edit().putString("selected_region", "UnitedStates").commit()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The splash needs consent before any login screen shows.
        compose.onNodeWithTag("splashAgreeButton").performClick()
        // The email field's hint confirms the app is on the email login screen.
        show("请输入邮箱")
        compose.onNodeWithContentDescription("Facebook 登录").performClick()
        // A social account with no bound email leads to the binding screen rather than home.
        show("绑定账号")
        text("获取验证码").performClick()
        // Waits until the backend has issued a code for this address, so the next line can read it
        // without a null.
        compose.waitUntil(10_000) { Backend.lastCode(email) != null }
        // Index 1 is the second editable field on the binding screen, where the code is typed.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(Backend.lastCode(email)!!)
        // The keyboard action submits the form, so no separate confirm button is pressed.
        compose.onAllNodes(hasSetTextAction())[1].performImeAction()
        // The home tab label showing means binding ended in a logged-in session.
        show("发现")
        assertTrue(authPrefs.getBoolean("logged_in", false))

        // Goes to the profile tab, then opens the account entry whose text contains the ID label,
        // where logout sits.
        text("我的").performClick()
        compose.onNodeWithText("ID：", substring = true).performClick()
        show("退出登录")
        // Logging out must return to the email login, because the stored region is still
        // UnitedStates.
        text("退出登录").performClick()
        show("请输入邮箱")
        // The same social account now has a bound email, so login goes straight home without the
        // binding screen.
        compose.onNodeWithContentDescription("Facebook 登录").performClick()
        show("发现")
        assertTrue(authPrefs.getBoolean("logged_in", false))
        // No login screen is left under home: Back leaves the app.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
    }

    @Test
    fun emailLoginInTheEmailRegionLeavesNoLoginScreenUnderHome() {
        // A new address for each run, registered below with a known password.
        val email = "u${System.nanoTime()}@example.com"
        // Registers the account through the API with the code the backend recorded, then logs out
        // so that the app has to log in through its UI.
        runBlocking {
            session.auth.sendVerificationCode(email, "email", "register").getOrThrow()
            session.auth.register(email, "email", "abc123", Backend.lastCode(email)!!).getOrThrow()
            session.auth.logout()
        }
        context.getSharedPreferences("region_preferences", 0).edit().putString("selected_region", "UnitedStates").commit()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The same splash consent as in the first test, before the email login appears.
        compose.onNodeWithTag("splashAgreeButton").performClick()
        show("请输入邮箱")
        // Field 0 is the email and field 1 the password on the email login screen.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("abc123")
        // The touch point is 21 dp left of the consent text's top-left corner and 11 dp below it,
        // so it lands beside the text and not on the text itself.
        compose.onNodeWithText("我已阅读并同意", substring = true).performTouchInput { click(Offset(-21.dp.toPx(), 11.dp.toPx())) }
        text("登录").performClick()
        show("发现")
        // Back from home finishing the activity shows that the login screen was replaced, not kept
        // under home.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
    }

    @Test
    fun consentRevokedOnTheServerIsAskedForOnThePolicyUntilGiven() {
        // Signs in on the backend so the revoke call below acts on the current user.
        session.signIn()
        // Revokes consent on the server only; the app still believes it was given.
        runBlocking { AgreementRepository(ApiClient.agreementApi).revokeAgreementAuthorization().getOrThrow() }
        // With both flags set, the app skips splash and login and opens home, where the server
        // check finds the revoked consent and shows the update sheet.
        authPrefs.edit().putBoolean("logged_in", true).putBoolean("agreement_accepted", true).commit()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        show("隐私政策更新")
        // Back with the sheet up: home's check opens the policy again while the page left is still
        // fading out, and the page it opened shows the sheet.
        compose.mainClock.autoAdvance = false
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Advances one frame per poll until the cancel-authorisation text appears twice, once on
        // the outgoing policy page and once on the page the home check reopened.
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); count("取消授权") == 2 }
        compose.mainClock.autoAdvance = true
        // With the clock running again, the outgoing page finishes its transition and only one
        // policy page remains.
        compose.waitUntil(10_000) { count("取消授权") == 1 }
        text("隐私政策更新").performClick() // a tap on the sheet itself neither disagrees nor closes it
        // Exactly one sheet title remains, so the tap did not stack a second sheet.
        compose.onAllNodesWithText("隐私政策更新").assertCountEquals(1)
        // Agreeing is the only way past the sheet, and it leads home.
        text("同意").performClick()
        show("发现")
        // The app records the new consent locally, so the next home check has no reason to reopen
        // the policy.
        assertTrue(authPrefs.getBoolean("agreement_accepted", false))
        // Opens the policy by a normal path (profile, about, privacy) to check that it now shows
        // without the update sheet.
        text("我的").performClick()
        text("关于").performClick()
        text("隐私政策").performClick()
        show("取消授权")
        compose.onAllNodesWithText("隐私政策更新").assertCountEquals(0)
    }
}
