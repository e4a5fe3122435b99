/*
 * Checks that MyPageScreen, fed from MyPageViewModel, shows the profile the backend holds and that
 * each row calls its own navigation callback. The nickname is set through the API before the view
 * model exists, so its first load has to show it. Every callback appends to one list, whose order
 * is then compared.
 */
package com.velsano.toothbrush.ui.my

import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.i18n.localized
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyPageTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val session = BackendSession()

    @Test
    fun myPageShowsTheBackendProfileAndItsRowsOpenTheirPages() {
        session.signIn()
        runBlocking { session.auth.changeNickname("小明").getOrThrow() }
        val viewModel = MyPageViewModel(session.auth)
        val opened = mutableListOf<String>()
        compose.setContent {
            val state by viewModel.uiState.collectAsState()
            MyPageScreen(
                userNickname = state.user.nickname, userId = state.user.id, userAvatarUri = state.user.avatarUri,
                onNavigateToAccountSettings = { opened += "account" }, onNavigateToDeviceSharing = { opened += "share" },
                onRegionClick = { opened += "region" }, onLanguageClick = { opened += "language" },
                onAboutClick = { opened += "about" },
            )
        }
        compose.awaitMain { viewModel.uiState.value.user.nickname == "小明" }
        // The ID line is the view model's id after a full-width colon.
        compose.onNodeWithText("ID：${viewModel.uiState.value.user.id}").assertExists()
        // Tapping the nickname opens account settings, the first entry expected.
        compose.onNodeWithText("小明").performClick()
        // Each row is scrolled into view and clicked in the order the expected list names them.
        listOf("共享设备", "地区设置", "语言选择", "关于").forEach { compose.onNodeWithText(localized(it)).performScrollTo().performClick() }
        assertEquals(listOf("account", "share", "region", "language", "about"), opened)
    }
}
