/*
 * Each test signs in a fresh account through BackendSession, drives one account-security screen
 * with its view model and checks the result through a direct backend call. Labels are looked up
 * through localized, so they match the language the screens render. Editable fields are addressed
 * by their order. Waits use awaitMain, which idles the main looper while polling so backend
 * replies reach the view models.
 */
package com.velsano.toothbrush.ui.my

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.i18n.localized
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend

/** Change password, change phone, change e-mail and delete account, each through its screen. */
@RunWith(RobolectricTestRunner::class)
class AccountSecurityTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val session = BackendSession()
    private var done = false

    /**
     * Replaces the whole text of the index-th editable node, so a second call overwrites the first
     * value rather than appending to it.
     */
    private fun input(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    /**
     * Takes the first match, so a label that appears more than once does not fail the lookup.
     */
    private fun click(text: String) = compose.onAllNodesWithText(localized(text))[0].performClick()
    private fun profile() = runBlocking { session.auth.getCurrentUserProfile().getOrThrow() }

    @Test
    fun passwordIsChangedAfterTheIdentityCode() {
        val phone = session.signIn()
        // updateUserKey gives the view model the account, and its type, that the identity code is
        // sent to.
        val viewModel = ChangePasswordViewModel(session.auth).apply { updateUserKey(phone, "phone") }
        compose.setContent { ChangePasswordScreen(viewModel = viewModel, onBack = {}, onDone = { done = true }) }
        click("获取验证码")
        // The running countdown shows that the view model handled the send reply, not just that
        // the backend made a code.
        compose.awaitMain { Backend.lastCode(phone) != null && viewModel.uiState.value.countdown > 0 }
        input(0, Backend.lastCode(phone)!!)
        click("下一步")
        compose.awaitMain { viewModel.uiState.value.step == ChangePasswordStep.SET_NEW_PASSWORD }
        input(0, "abc123")
        // A mismatched confirmation keeps 确定 disabled.
        input(1, "abc124")
        compose.onNodeWithText(localized("确定")).assertIsNotEnabled()
        input(1, "abc123")
        click("确定")
        compose.awaitMain { done }
        // The new password logs in directly against the backend.
        assertTrue(runBlocking { session.auth.loginWithPassword(phone, "phone", "abc123") }.isSuccess)
    }

    @Test
    fun phoneIsChangedWithACodeSentToTheNewNumber() {
        session.signIn()
        val newPhone = session.newPhone()
        val viewModel = PhoneEmailViewModel(session.auth)
        compose.setContent { ChangePhoneScreen(viewModel = viewModel, onBack = {}, onDone = { done = true }) }
        // One digit short of the number keeps the send button disabled.
        input(0, newPhone.dropLast(1))
        compose.onNodeWithText(localized("获取验证码")).assertIsNotEnabled()
        input(0, newPhone)
        click("获取验证码")
        compose.awaitMain { Backend.lastCode(newPhone) != null }
        // The confirm button stays disabled until a code is entered.
        compose.onNodeWithText(localized("确定")).assertIsNotEnabled()
        input(1, Backend.lastCode(newPhone)!!)
        click("确定")
        compose.awaitMain { done }
        assertEquals(newPhone, profile().phone)
    }

    @Test
    fun emailIsBoundWithACodeSentToIt() {
        session.signIn()
        val email = "m${System.nanoTime()}@example.com"
        val viewModel = PhoneEmailViewModel(session.auth)
        compose.setContent { EmailBindScreen(phoneEmailViewModel = viewModel, onNavigateBack = {}, onBindSuccess = { done = true }) }
        // Text that is not an e-mail address keeps the send button disabled.
        input(0, "not-an-email")
        compose.onNodeWithText(localized("获取验证码")).assertIsNotEnabled()
        input(0, email)
        compose.onNodeWithText(localized("获取验证码")).assertIsEnabled().performClick()
        compose.awaitMain { Backend.lastCode(email) != null }
        input(1, Backend.lastCode(email)!!)
        click("确定")
        compose.awaitMain { done }
        assertEquals(email, profile().email)
    }

    @Test
    fun accountIsDeletedThenTheLogoutCallbackRuns() {
        session.signIn()
        val viewModel = DeleteAccountViewModel(session.auth)
        compose.setContent { DeleteAccountScreen(viewModel = viewModel, onNavigateBack = {}, onAccountDeleted = { done = true }) }
        click("知悉并注销")
        compose.awaitMain { done }
        // Once the account is deleted, the profile request fails.
        assertTrue(runBlocking { session.auth.getCurrentUserProfile() }.isFailure)
    }
}
