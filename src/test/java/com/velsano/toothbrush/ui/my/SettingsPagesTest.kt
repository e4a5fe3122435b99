package com.velsano.toothbrush.ui.my

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.velsano.toothbrush.data.network.AgreementRepository
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.data.network.UserNotifyRepository
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.settings.AppLanguages
import com.velsano.toothbrush.ui.login.LoginRegion
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/**
 * Robolectric supplies the Android classes, including the WebView shadow that the privacy test
 * reads.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    /**
     * The ComponentActivity host is also the source of the window decor view that is searched for
     * the WebView.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own session
     * object.
     */
    private val session = BackendSession()

    @Test
    fun messageSwitchesAreLoadedFromAndSavedToTheBackend() {
        // Signing in first means the repository's calls run as a freshly signed-in user.
        session.signIn()
        val repository = UserNotifyRepository(ApiClient.userNotifyApi)
        val viewModel = MessageSettingsViewModel(repository)
        compose.setContent {
            val state by viewModel.uiState.collectAsState()
            MessageSettingsScreen(onBack = {}, uiState = state, onActivityMessagesChanged = viewModel::onActivityMessagesChanged)
        }
        // The switches only show backend values once the first load has finished.
        compose.awaitMain { !viewModel.uiState.value.isLoading }
        compose.onAllNodes(isToggleable())[1].assertIsOn()
        compose.onAllNodes(isToggleable())[0].assertIsOff().performClick()
        // Waiting for isSaving to clear as well ensures the save request has completed before the
        // backend is read on the next lines.
        compose.awaitMain { viewModel.uiState.value.notifySettings.enableActivity && !viewModel.uiState.value.isSaving }
        compose.onAllNodes(isToggleable())[0].assertIsOn()
        // A separate GET through the repository checks that the change was stored on the backend,
        // not just in local UI state.
        assertTrue(runBlocking { repository.getNotifySettings().getOrThrow().enableActivity })
        // A switch flipped while the save of another is in flight keeps that other change.
        viewModel.onSharedMessagesChanged(false)
        // This call comes straight after the first one, so it may arrive while that save is still
        // running.
        viewModel.onSystemMessagesChanged(false)
        compose.awaitMain { !viewModel.uiState.value.isSaving }
        // Both flags must end up false, so neither save overwrote the other.
        assertEquals(false to false, viewModel.uiState.value.notifySettings.let { it.enableShare to it.enableSystem })
    }

    @Test
    fun privacyPolicyShowsTheBackendPageAndConsentIsRevoked() {
        session.signIn()
        val agreements = AgreementRepository(ApiClient.agreementApi)
        val viewModel = AgreementH5ViewModel(agreements, regionProvider = { "CN" })
        var revoked = false
        compose.setContent {
            PrivacyPolicyScreen(agreementH5ViewModel = viewModel, onBack = {}, isLoggedIn = true, onAgreementRevoked = { revoked = true })
        }
        compose.awaitMain { viewModel.uiState.value.html != null }
        // Waiting for idle lets the WebView be composed and load the HTML before its shadow is
        // read.
        compose.waitForIdle()
        val page = shadowOf(findWebView(compose.activity.window.decorView)).lastLoadDataWithBaseURL.data
        // Passing the page text as the assertion message shows the loaded HTML if the check fails.
        assertTrue(page, page.contains("<h1>隐私政策</h1>"))
        compose.onNodeWithText(localized("取消授权")).performClick()
        compose.onNodeWithTag("revokeAgreementConfirmButton").performClick()
        compose.awaitMain { revoked }
        // The revoke route clears the user's agreementAccepted flag, so the repository now reports
        // that consent is needed again.
        assertTrue(runBlocking { agreements.requiresLatestAgreementConsent() })
    }

    @Test
    fun aboutPermissionsLanguageRegionAndThirdPartyPagesOpen() {
        val email = "g${System.nanoTime()}@example.com"
        runBlocking {
            session.auth.sendVerificationCode(email, "email", "bind_thirdpartyuser").getOrThrow()
            // Binding creates the account because none exists for this address. The same token
            // string is passed to the login call below, so both calls resolve to the same subject.
            session.auth.bindGoogleUser(email, "email", Backend.lastCode(email)!!, "google-$email").getOrThrow()
            session.auth.loginWithGoogleIdToken("google-$email").getOrThrow()
        }
        val agreementViewModel = AgreementH5ViewModel(AgreementRepository(ApiClient.agreementApi), regionProvider = { "CN" })
        val myPageViewModel = MyPageViewModel(session.auth)
        // Only page is Compose state, so setting it recomposes onto the next screen. The language
        // and region variables just record what the callbacks received.
        var page by mutableStateOf("about")
        var language = ""
        var region = LoginRegion.MainlandChina
        compose.setContent {
            val user = myPageViewModel.uiState.collectAsState().value.user
            when (page) {
                "about" -> AboutScreen(onBack = {}, onAppPermissionManagementClick = { page = "permissions" })
                "permissions" -> AppPermissionManagementScreen(agreementViewModel, onBack = { page = "language" })
                "language" -> LanguageSelectionScreen(AppLanguages.SimplifiedChinese.tag, { language = it; page = "region" }, onNavigateBack = {})
                "region" -> RegionSelectionScreen(onRegionSelected = { region = it; page = "accounts" }, onNavigateBack = {})
                else -> ThirdPartyAccountsScreen(user.isWeChatBound, user.isGoogleBound, user.isFacebookBound, onNavigateBack = {}, showWeChat = false)
            }
        }
        // The entry may be off screen, so it is scrolled into view before the click.
        compose.onNodeWithText(localized("应用权限申请与使用情况说明")).performScrollTo().performClick()
        compose.awaitMain { agreementViewModel.uiState.value.html?.contains("应用权限申请与使用情况说明") == true }
        // This screen has no revoke button, unlike the privacy policy screen in the second test.
        compose.onNodeWithText(localized("取消授权")).assertDoesNotExist()
        page = "language"
        compose.onNodeWithTag("language-option-${AppLanguages.English.tag}").performClick()
        // Picking a language has already set page to region, so the region options are now
        // showing.
        compose.onNodeWithTag("region-option-UnitedStates").performClick()
        assertEquals(listOf(AppLanguages.English.tag, "UnitedStates"), listOf(language, region.name))
        compose.awaitMain { myPageViewModel.uiState.value.user.isGoogleBound }
        // With showWeChat false, only the Google and Facebook rows appear: Google is bound and
        // Facebook is not, which gives one row of each.
        compose.onAllNodesWithText(localized("已绑定")).assertCountEquals(1)
        compose.onAllNodesWithText(localized("未绑定")).assertCountEquals(1)
    }

    /**
     * Searches the view tree depth-first and returns the first WebView it finds, or null if there
     * is none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
