/*
 * Runs the sharing screens, the shared devices list and the legal info page in Compose against the
 * Backend stubs. Each test makes its own BoundToothbrush, with a friend account when withFriend is
 * set. The flows are: inviting the friend and then cancelling, checked against the backend's
 * invitation status; sharing two brushes, accepting them as the friend and paging through them one
 * at a time; and opening the legal links, then revoking consent, which deletes the device. The
 * @Config qualifier fixes a phone-sized screen for every test here.
 */
package com.velsano.toothbrush.ui.device

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Sharing a brush, the shared-devices page and the device's legal info on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // the sharing pages place their buttons for a phone-sized screen
class DeviceSharingScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun friendIsInvitedListedWithStatusAndCancelled() {
        val brush = BoundToothbrush(withFriend = true)
        val friend = brush.friend!!
        compose.setContent { DeviceSharingScreen(brush.viewModel) }
        compose.settleOnText("暂无共享好友")
        compose.click("添加共享好友")
        // The friend's account is typed into the only editable field on the page.
        compose.onNode(hasSetTextAction()).performTextInput(friend)
        compose.click("下一步")
        compose.click("确定")
        // A non-blank invitationId means the backend has created the invitation; the row then
        // shows a waiting status.
        compose.settle { brush.state.sharingFriends.singleOrNull()?.invitationId?.isNotBlank() == true }
        compose.onNodeWithText("等待", substring = true).assertExists()

        // After cancelling, the row reads "拒绝" and the backend holds the invitation with status
        // 3.0.
        compose.click("取消共享")
        compose.settleOnText("拒绝")
        val invitation = runBlocking { brush.repository.getDeviceShareInvitations(brush.did).getOrThrow() }
        assertEquals(3.0, ((invitation["invitations"] as List<*>).single() as Map<*, *>)["status"])
    }

    @Test
    fun ownDevicesAndDevicesSharedWithMeArePaged() {
        val brush = BoundToothbrush(withFriend = true)
        val friend = brush.friend!!
        val second = brush.bind("二宝")
        runBlocking {
            // Both brushes are shared with the friend; the session then becomes the friend's, and
            // each invitation in the type 3 notifications is accepted.
            listOf(brush.did, second).forEach { brush.repository.createDeviceShare(it, friend, "phone").getOrThrow() }
            brush.session.signIn(friend)
            brush.session.auth.getUserNotifications(type = 3).getOrThrow().notifications
                .forEach { brush.repository.acceptDeviceShareInvitation(it.invitationId!!).getOrThrow() }
        }
        // Bound while signed in as the friend, so this is the friend's own unshared device, marked
        // "未共享".
        val mine = brush.bind("我的牙刷")
        // one shared device a page, so the second comes from the next page
        val viewModel = SharedDevicesViewModel(
            brush.repository, getSharedDevicesRequest = { page, _ -> brush.repository.getSharedDevices(page, 1) },
        )
        var opened: PairedDevice? = null
        compose.setContent { SharedDevicesScreen(viewModel, onDeviceClick = { opened = it }) }
        compose.settleOnText("我的牙刷")
        compose.onNodeWithText("未共享").assertExists()
        compose.click("我的牙刷")
        assertEquals(mine, opened?.id)

        // Once accepted devices are listed, both shared dids must arrive across two pages, and
        // acceptedHasMore turns false after the second.
        compose.click("接受")
        compose.settleOnText("二宝")
        assertEquals(listOf(brush.did, second).sorted(), viewModel.uiState.value.acceptedDevices.map { it.id }.sorted())
        assertFalse(viewModel.uiState.value.acceptedHasMore)
    }

    @Test
    fun legalPagesOpenAndRevokingConsentRemovesTheBrush() {
        val brush = BoundToothbrush()
        val opened = mutableListOf<String>()
        compose.setContent {
            DeviceLegalInfoScreen(
                brush.viewModel, {}, { opened += "agreement" }, { opened += "privacy" },
                // back on the main thread, as the app's coroutine is; the test clock would resume it on OkHttp's
                onConfirmRevoke = { withContext(Dispatchers.Main) { brush.viewModel.deleteCurrentDevice().map {} } },
            )
        }
        compose.click("用户协议")
        compose.click("隐私政策")
        assertEquals(listOf("agreement", "privacy"), opened)
        // Revoking is only tried once consent has loaded as granted.
        compose.settle { brush.state.hasDeviceAgreementConsent && !brush.state.isDeviceAgreementConsentLoading }
        compose.onNodeWithTag("deviceLegalRevokeButton").performClick()
        compose.onNodeWithTag("deviceAgreementRevokeConfirmButton").performClick()
        // The success toast is the signal that the revoke and the device deletion have both
        // finished.
        compose.settle { ShadowToast.getTextOfLatestToast() == "取消授权成功" }
        assertFalse(brush.did in brush.listed())
    }
}
