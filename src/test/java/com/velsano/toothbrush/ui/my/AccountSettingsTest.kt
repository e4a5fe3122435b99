/*
 * Covers account settings under Robolectric: profile fields, avatar capture and upload, and
 * logout, each against the backend through MyPageViewModel. setScreen composes one of three
 * screens from the view model's user and a crop source. It also routes every ActivityResult
 * launcher to a local registry that logs the launch input and answers at once. Tests sign in
 * before calling setScreen, because the view model is built and loads the profile only on first
 * use there. setScreen returns only once that profile has an id.
 */
package com.velsano.toothbrush.ui.my

import android.Manifest
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.login.LoginRegion
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val session = BackendSession()
    /**
     * Lazy, so it is first built inside setScreen, after the test has signed in.
     */
    private val viewModel by lazy { MyPageViewModel(session.auth) }

    private fun click(text: String) = compose.onAllNodesWithText(localized(text))[0].performClick()
    /**
     * Scrolls the row into view before clicking it.
     */
    private fun row(text: String) = compose.onNodeWithText(localized(text)).performScrollTo().performClick()
    private fun profile() = runBlocking { session.auth.getCurrentUserProfile().getOrThrow() }

    /**
     * Inputs of every launch, newest last, so tests can check what the screens asked the system
     * for.
     */
    private val launched = mutableListOf<Any?>()

    /** The system side of the ActivityResult contracts: records each request; camera and picker are cancelled. */
    private val system = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // Logs the input, then answers synchronously: PickVisualMedia gets null, a cancel;
            // RequestPermission gets true; any other contract, the camera's included, gets false.
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                launched += input
                dispatchResult(code, if (contract is ActivityResultContracts.PickVisualMedia) null else contract is ActivityResultContracts.RequestPermission)
            }
        }
    }

    /**
     * crop is called during composition, so a lambda that reads state lets a test switch to the
     * crop screen by setting that state.
     */
    private fun setScreen(onLogout: () -> Unit = {}, crop: () -> Bitmap? = { null }) {
        compose.setContent {
            val scope = rememberCoroutineScope()
            val context = LocalContext.current
            val user = viewModel.uiState.collectAsState().value.user
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides system) {
                // An avatar on the user comes first, then a cropped bitmap, then the settings
                // screen, so a finished upload lands on MyPageScreen.
                when {
                    user.avatarUri != null -> MyPageScreen(user.nickname, user.id, user.avatarUri)
                    // Confirm runs submitCroppedAvatar in the composition's scope; the test reads
                    // its result back from the view model and the profile.
                    crop() != null -> AvatarCropScreen(crop()!!, onBack = {}, onConfirm = { scope.launch { submitCroppedAvatar(context, it, viewModel) } })
                    else -> AccountSettingsScreen(viewModel, onBack = {}, selectedRegion = LoginRegion.MainlandChina, onLogout = onLogout)
                }
            }
        }
        // An empty id means the profile has not loaded yet.
        compose.awaitMain { viewModel.uiState.value.user.id.isNotEmpty() }
    }

    @Test
    fun nicknameGenderAndBirthdayAreSavedAndShownAgain() {
        session.signIn()
        setScreen()
        row("设置昵称")
        compose.onNode(hasSetTextAction()).performTextReplacement("刷牙小能手")
        // A tap on the card, in the gap above the field, keeps the dialog open.
        compose.onNode(hasSetTextAction()).performTouchInput { click(Offset(centerX, -10f)) }
        click("确定")
        compose.awaitMain { viewModel.uiState.value.user.nickname == "刷牙小能手" }
        row("性别")
        click("女")
        click("确定")
        compose.awaitMain { viewModel.uiState.value.user.gender == "female" }
        row("生日信息")
        // Indices 70, 4 and 16 are what produce the 1990-05-17 asserted below.
        compose.onNodeWithTag("birthdayYearWheel", useUnmergedTree = true).performScrollToIndex(70)
        compose.onNodeWithTag("birthdayMonthWheel", useUnmergedTree = true).performScrollToIndex(4)
        compose.onNodeWithTag("birthdayDayWheel", useUnmergedTree = true).performScrollToIndex(16)
        click("确定")
        compose.awaitMain { viewModel.uiState.value.user.birthday.isNotEmpty() }
        compose.onNodeWithText("1990-05-17").assertExists()
        compose.onNodeWithText("刷牙小能手").assertExists()
        compose.onNodeWithText(localized("女")).assertExists()
        // The backend holds the same three values the screen shows.
        assertEquals(listOf("刷牙小能手", "female", "1990-05-17"), profile().let { listOf(it.nickname, it.gender, it.birthday) })
    }

    @Test
    fun avatarIsPickedCroppedUploadedAndShownOnMyPage() {
        session.signIn()
        // Granted up front, so choosing the camera goes straight to its launch.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        var picked by mutableStateOf<Bitmap?>(null)
        setScreen(crop = { picked })
        row("设置头像")
        click("相机")
        // The camera was handed a Uri from the app's own file provider; its false result leaves
        // the settings screen in place.
        assertEquals("${compose.activity.packageName}.fileprovider", (launched.last() as Uri).authority)
        row("设置头像")
        click("相册")
        // The picker asks for images only and gets null back, so the test sets the bitmap
        // directly.
        assertEquals(ActivityResultContracts.PickVisualMedia.ImageOnly, (launched.last() as PickVisualMediaRequest).mediaType)
        // Setting this state recomposes into AvatarCropScreen with a 600 by 400 bitmap.
        picked = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
        compose.onNodeWithTag("avatarCropConfirm").performClick()
        // Once the avatar URI is set, setScreen switches to MyPageScreen, which shows the avatar
        // image.
        compose.awaitMain { viewModel.uiState.value.user.avatarUri != null }
        compose.onNodeWithContentDescription(localized("我的头像")).assertExists()
        assertTrue(profile().avatarUrl.isNotEmpty())
    }

    @Test
    fun logoutFromAccountSettingsClearsTheSession() {
        session.signIn()
        setScreen(onLogout = { viewModel.logout() })
        click("退出登录")
        // Checked right after the click with no wait, so logout clears both the session and the
        // user id synchronously.
        assertFalse(session.auth.isLoggedIn())
        assertEquals("", viewModel.uiState.value.user.id)
    }
}
