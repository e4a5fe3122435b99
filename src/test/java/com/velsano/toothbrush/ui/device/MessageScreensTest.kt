/*
 * Drives the message centre and invitation detail screens under Robolectric against the backend in
 * stubs.backend, reached through BackendSession and ApiClient. The first test seeds notifications
 * straight into State with Notify. It then pages, opens, marks read and clears them through
 * MessageScreen, cross-checking counts with getUserNotifications. The second test has one account
 * share two devices with another, signs back in as the invitee and answers each invitation from
 * MessageDetailScreen, checking the invitee's device list after each answer. Every wait goes
 * through until, which idles the main looper on each poll.
 */
package com.velsano.toothbrush.ui.device

import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.data.provisioning.AddDeviceRequest
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.Notify
import stubs.backend.State

@RunWith(RobolectricTestRunner::class)
class MessageScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * One session per test instance; the second test relies on signIn switching the account that
     * auth and devices act for.
     */
    private val session = BackendSession()
    private val auth = session.auth
    private val devices = DeviceRepository(ApiClient.deviceApi)

    // Replies reach the view model through the main looper, which the test thread runs.
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(getMainLooper()).idle(); condition() }

    /**
     * Uses fetchSemanticsNodes rather than an assertion, so a missing node yields false and the
     * check can run inside until's polling.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = until { shows(text) }

    /**
     * Asks the backend, not the view model, for the number of notifications of the given type with
     * status 1; getOrThrow fails the test on an error reply.
     */
    private fun unread(type: Int) = runBlocking { auth.getUserNotifications(type = type, status = 1).getOrThrow().totalNum }

    @Test
    fun messageCentreTabsReadMarksPagingAndClear() {
        val phone = session.signIn()
        // The user lookup and all 56 inserts, 55 of type 2 and one of type 1, run while holding
        // State's lock.
        synchronized(State) {
            val user = State.find(phone)!!
            (1..55).forEach { Notify.add(user, 2, "系统 $it", "内容 $it") }
            Notify.add(user, 1, "活动 1", "活动内容")
        }
        // Built after seeding, so its first load already sees every seeded notification.
        val vm = MessageViewModel(auth, devices)
        var opened: MessageItem? = null
        compose.setContent { MessageScreen(vm, onBackClick = {}, onMessageClick = { opened = it }) }
        waitFor("系统 55")
        // Only a first page of 50 is loaded, although the backend holds more.
        assertEquals(50, vm.uiState.value.messages.size)
        // The footer at the end of the first page pulls the second one.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(vm.uiState.value.messages.count { it.type == 2 })
        // 57 is the 55 seeded type-2 rows, the one type-1 row and the welcome message the backend
        // already holds; hasMore false means no further page is left.
        until { vm.uiState.value.messages.size == 57 && !vm.uiState.value.hasMore }

        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // Opening a row both reports it through onMessageClick and marks it read, so the type-2
        // unread count drops from 56 to 55.
        compose.onNodeWithText("系统 55").performClick()
        until { unread(2) == 55L } // the other 54 and the welcome message
        assertEquals("系统 55", opened?.title)
        compose.onNodeWithText("全部已读").performClick()
        // Also waits on the view model's flag, so the assertion below reads settled state.
        until { unread(2) == 0L && !vm.uiState.value.isMarkingAllRead }
        // Still true: marking all read cleared only type 2, and the type-1 row stays unread.
        assertTrue(vm.uiState.value.hasUnreadMessages)

        compose.onNodeWithText("活动消息").performClick()
        compose.onNodeWithText("活动 1").assertExists()
        compose.onNodeWithText("清空").performClick()
        waitFor("暂无消息")
        // The unfiltered total is 0, so 清空 removed every notification, not only those on the
        // type-1 tab.
        assertEquals(0L, runBlocking { auth.getUserNotifications().getOrThrow().totalNum })
        assertFalse(vm.uiState.value.hasUnreadMessages)
    }

    @Test
    fun shareInvitationAcceptedOrRejectedFromItsDetail() {
        // The invitee registers first; the next signIn creates a second account that will own and
        // share the devices.
        val invitee = session.signIn()
        session.signIn()
        runBlocking {
            listOf("did-a", "did-b").forEach { did ->
                ApiClient.deviceApi.addDevice(AddDeviceRequest("牙刷 $did", "$did-$invitee", "CN", "Asia/Shanghai"))
                devices.createDeviceShare("$did-$invitee", invitee, "phone").getOrThrow()
            }
        }
        // Switches back, so the view model loads the invitee's messages and the shares appear as
        // invitations.
        session.signIn(invitee)
        val vm = MessageViewModel(auth, devices)
        val shown = mutableStateOf<MessageItem?>(null)
        compose.setContent {
            // Nothing is drawn until a message is chosen; setting shown recomposes into that
            // message's detail.
            val message = shown.value ?: return@setContent
            val detail by vm.detailUiState.collectAsState()
            // Keyed on the message, so each new choice fetches its own detail.
            LaunchedEffect(message) { vm.loadMessageDetail(message.id, message.invitationId) }
            MessageDetailScreen(
                message = detail.message,
                isLoading = detail.isLoading && detail.message == null,
                isDeleting = false,
                onNavigateBack = {},
                onDeleteMessage = null,
                onAcceptShare = { vm.acceptShare(message.id, message.invitationId) },
                onRejectShare = { vm.rejectShare(message.id, message.invitationId) },
            )
        }
        until { vm.uiState.value.messages.count { it.type == 3 } == 2 }
        // The list is newest first, so first is the invitation for did-a and second the one for
        // did-b.
        val (second, first) = vm.uiState.value.messages.filter { it.type == 3 }
        shown.value = first
        waitFor("接受")
        // the detail shows the list's row at once; its fetch has to land before the answer is given
        until { !vm.detailUiState.value.isLoading }
        compose.onNodeWithText("接受").performClick()
        // 同意 replaces the buttons as the accepted status, and did-a's device then appears for the
        // invitee.
        waitFor("同意")
        assertEquals(listOf("did-a-$invitee"), runBlocking { devices.getDevices().getOrThrow().devices.map { it.did } })

        shown.value = second
        waitFor("接受")
        until { !vm.detailUiState.value.isLoading }
        compose.onNodeWithText("拒绝").performClick()
        // Rejecting removes the 接受 button, while 拒绝 stays as the status text.
        until { !shows("接受") }
        compose.onNodeWithText("拒绝").assertExists()
        // Opened again, the accepted invitation shows the status the backend now holds.
        shown.value = first
        waitFor("同意")
        // Rejecting adds no device, so the count stays at one.
        assertEquals(1, runBlocking { devices.getDevices().getOrThrow().devices.size })
    }
}
