/*
 * Runs each login and registration screen with its view model under Robolectric against the
 * backend in stubs.backend. The window is tall, and shadows replace the Google availability,
 * credential, Facebook login and Graph request classes. Verification codes are read from
 * Backend.lastCode once a screen has asked for one. Success callbacks set home or a local flag,
 * which waitFor polls. Fields are found by placeholder or by their order among editable nodes, and
 * the agreement checkbox is hit by a touch offset from its label.
 */
package com.velsano.toothbrush.ui.login

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.stubs.signin.ShadowCredentialManager
import com.velsano.toothbrush.stubs.signin.ShadowGoogleApiAvailability
import com.velsano.toothbrush.stubs.signin.ShadowGraphRequest
import com.velsano.toothbrush.stubs.signin.ShadowLoginManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend

/** Each login job through its screen and ViewModel against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h1600dp",
    shadows = [ShadowGoogleApiAvailability::class, ShadowCredentialManager::class, ShadowLoginManager::class, ShadowGraphRequest::class],
)
class LoginFlowsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val session = BackendSession()
    private val auth = session.auth
    /**
     * nanoTime makes the address new for each test, so register never meets an existing account.
     */
    private val email = "u${System.nanoTime()}@example.com"
    /**
     * Set by the success callbacks; tests poll it through waitFor.
     */
    private var home = false

    /**
     * Searches the unmerged tree, so the placeholder's own text node can be matched as a
     * descendant of the editable node.
     */
    private fun field(placeholder: String) =
        compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText(placeholder)), useUnmergedTree = true)
    /**
     * Picks editable nodes by tree order; used where a field already holds text.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Idles the main looper on each poll so replies posted there are handled; fails after 10
     * seconds.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }
    /**
     * Prefix match on the latest toast; no toast yet gives null, which counts as not shown.
     */
    private fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast()?.toString()?.startsWith(text) == true }
    /**
     * Taps the send button, then polls until the backend has recorded a code for that account and
     * returns it.
     */
    private fun sendCode(account: String): String {
        tap("获取验证码")
        waitFor { Backend.lastCode(account) != null }
        return Backend.lastCode(account)!!
    }

    /** Taps the round checkbox drawn 11 dp left of the agreement text. */
    private fun agree() = compose.onNodeWithText("我已阅读并同意", substring = true)
        .performTouchInput { click(Offset(-21.dp.toPx(), 11.dp.toPx())) }

    /**
     * Creates the account through the API with the code the backend recorded, then logs out so the
     * screen starts signed out.
     */
    private fun register(password: String) = runBlocking {
        auth.sendVerificationCode(email, "email", "register").getOrThrow()
        auth.register(email, "email", password, Backend.lastCode(email)!!).getOrThrow()
        auth.logout()
    }

    @Test
    fun phoneCodeLogin() {
        val vm = PhoneLoginViewModel(auth)
        compose.setContent {
            LoginScreen(vm, GoogleSignInManager(compose.activity, auth), FacebookSignInManager(auth), { home = true },
                {}, { _, _ -> }, {}, { _, _ -> }, {}, {}, {}, {}, {}, true, LoginRegion.MainlandChina, {})
        }
        val phone = session.newPhone()
        field("请输入手机号").performTextInput("13a") // a non-digit edit is dropped whole
        // Seven digits only, short of a full number.
        field("请输入手机号").performTextInput(phone.take(7))
        tap("获取验证码") // seven digits: no code is sent
        // Appends the remaining digits to the same field, completing the number.
        field(0).performTextInput(phone.drop(7))
        // No code was recorded for the seven-digit prefix, so the early tap sent nothing.
        assertNull(Backend.lastCode(phone.take(7)))
        // sendCode runs before the input, so the code is requested, fetched and typed in one step.
        field("请输入验证码").performTextInput(sendCode(phone))
        compose.onNodeWithText("登录").assertIsNotEnabled() // agreement not ticked yet
        agree()
        tap("登录")
        waitFor { home }
        assertTrue(auth.isLoggedIn())
    }

    @Test
    fun oneTapLoginGetsTheStandInsRefusalOfItsFixedCode() {
        val vm = PhoneLoginViewModel(auth)
        compose.setContent { OneTapLoginScreen(vm, onBack = {}, onLoggedIn = { home = true }) }
        agree()
        tap("本机号码一键登录")
        // The one-tap flow ends in the code-error toast, and neither the callback nor the session
        // reports a login.
        waitForToast("验证码错误")
        assertFalse(home || auth.isLoggedIn())
    }

    @Test
    fun emailPasswordLoginAndRegionDialog() {
        register("abc123")
        var region: LoginRegion? = null
        compose.setContent {
            EmailLoginScreen(EmailLoginViewModel(auth), GoogleSignInManager(compose.activity, auth),
                FacebookSignInManager(auth), onLoginSuccess = { home = true }, onRegionSelected = { region = it })
        }
        // Tapping the region label opens the choice; picking 中国大陆 reaches onRegionSelected as
        // MainlandChina.
        tap("美国")
        tap("中国大陆")
        assertEquals(LoginRegion.MainlandChina, region)
        field("请输入邮箱").performTextInput(email)
        field("请输入密码").performTextInput("wrong12")
        agree()
        tap("登录")
        // A wrong password gives the password-error toast and no login.
        waitForToast("密码错误")
        // Index 1 is the password field; replacement overwrites the wrong entry instead of
        // appending to it.
        field(1).performTextReplacement("abc123")
        tap("登录")
        waitFor { home }
        assertTrue(auth.isLoggedIn())
    }

    @Test
    fun emailRegistrationLogsIn() {
        compose.setContent { BindEmailScreen(BindAccountViewModel(auth), onBack = {}, onLoggedIn = { home = true }) }
        field("请输入邮箱").performTextInput(email)
        // The e-mail step takes the code; 下一步 moves on to the password step, whose two fields
        // carry the same value.
        field("请输入验证码").performTextInput(sendCode(email))
        agree()
        tap("下一步")
        field("请输入密码").performTextInput("abc123")
        field("请再次输入密码").performTextInput("abc123")
        tap("确定")
        waitFor { home }
        assertTrue(auth.isLoggedIn())
    }

    @Test
    fun resetPasswordChecksTheNewPassword() {
        // An account must exist before its password can be reset.
        register("abc123")
        var done = false
        compose.setContent { ResetPasswordScreen(ResetPasswordViewModel(auth), onNavigateBack = {}, onResetSuccess = { done = true }) }
        field("请输入邮箱").performTextInput(email)
        field("请输入验证码").performTextInput(sendCode(email))
        tap("下一步")
        field("请输入新密码").performTextInput("abcdefg")
        field("请确认新密码").performTextInput("abcdefg")
        compose.onNodeWithText("确定").assertIsNotEnabled() // letters only: PasswordValidator refuses
        // Adding a digit satisfies the validator, so both fields are replaced with the same new
        // value.
        field(0).performTextReplacement("abc1234")
        field(1).performTextReplacement("abc1234")
        tap("确定")
        waitFor { done }
        // A direct login confirms that the backend now accepts the new password.
        assertTrue(runBlocking { auth.loginWithPassword(email, "email", "abc1234") }.isSuccess)
    }

    @Test
    fun googleLoginBindsAnEmailForANewIdentityThenLogsStraightIn() {
        // accounts is shared static state, so it is cleared before the one Google account is
        // added.
        ShadowCredentialManager.accounts.apply { clear(); add(ShadowCredentialManager.Account(email, "G", "g$email")) }
        val bindVm = BindAccountViewModel(auth)
        // Flipping binding swaps the login screen for BindEmailScreen in the same composition.
        var binding by mutableStateOf(false)
        var loggedIn: GoogleLoginProfile? = null
        compose.setContent {
            if (!binding) {
                EmailLoginScreen(EmailLoginViewModel(auth), GoogleSignInManager(compose.activity, auth),
                    FacebookSignInManager(auth), onLoginSuccess = {}, onGoogleLoginSuccess = { loggedIn = it },
                    onGoogleBindEmailRequired = { p, r -> bindVm.prepareGoogleBindEmail(p.email, r, p.idToken); binding = true })
            } else {
                BindEmailScreen(bindVm, onBack = {}, onLoggedIn = { home = true }, isBindingMode = true)
            }
        }
        compose.onNodeWithContentDescription("Google 登录").performClick()
        waitFor { binding }
        // Field 1 on the bind screen takes the code, and the IME action submits it without a
        // button tap.
        field(1).performTextInput(sendCode(email))
        field(1).performImeAction()
        waitFor { home }
        assertTrue(auth.isLoggedIn())

        // With the session cleared and the login screen back, the same Google account is now
        // bound, so it logs straight in through onGoogleLoginSuccess.
        auth.logout()
        binding = false
        compose.onNodeWithContentDescription("Google 登录").performClick()
        waitFor { loggedIn != null }
        assertEquals(email, loggedIn!!.email)
        assertTrue(auth.isLoggedIn())
    }

    @Test
    fun cancelledFacebookLoginShowsNoToast() {
        // With no account the login ends cancelled, and the manager logs
        // FacebookLoginCancelledException under its tag.
        ShadowLoginManager.account = null
        compose.setContent {
            EmailLoginScreen(EmailLoginViewModel(auth), GoogleSignInManager(compose.activity, auth),
                FacebookSignInManager(auth), onLoginSuccess = { home = true })
        }
        compose.onNodeWithContentDescription("Facebook 登录").performClick()
        // Waits for that log entry, since a cancel sets no flag the test could poll.
        waitFor { ShadowLog.getLogsForTag("FacebookSignInManager").any { it.throwable is FacebookLoginCancelledException } }
        assertNull(ShadowToast.getLatestToast())
        assertFalse(home || auth.isLoggedIn())
    }

    @Test
    fun weChatAllowLeadsToPhoneBinding() {
        var bindPhone by mutableStateOf(false)
        compose.setContent {
            // Tapping 允许 flips bindPhone, which swaps in BindPhoneScreen.
            if (!bindPhone) WeChatAuthScreen(onGoBindPhone = { bindPhone = true }, onPopBackStack = {}, onBack = {})
            else BindPhoneScreen(BindAccountViewModel(auth), onBack = {}, onPhoneBound = { home = true }, onBindEmailClick = {}, true)
        }
        tap("允许")
        val phone = session.newPhone()
        field("请输入手机号").performTextInput(phone)
        field("请输入验证码").performTextInput(sendCode(phone))
        tap("确定")
        waitFor { home }
        assertTrue(auth.isLoggedIn())
    }
}
