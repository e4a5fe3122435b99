package com.velsano.toothbrush.ui.device

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.data.provisioning.AddDeviceRequest
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/**
 * Signed in on the backend stand-in with an online toothbrush bound to the account and loaded
 * into a DeviceSettingsViewModel; [friend] is an account signed up before, to share with.
 */
class BoundToothbrush(withFriend: Boolean = false) {
    val session = BackendSession()
    val friend: String? = if (withFriend) session.signIn() else null
    val owner = session.signIn()
    val repository = DeviceRepository(ApiClient.deviceApi)
    val did = bind()
    val viewModel = DeviceSettingsViewModel(repository).apply {
        loadDevice(PairedDevice(id = did, name = "大宝", type = "牙刷"))
    }
    val state get() = viewModel.uiState.value

    fun bind(name: String = "大宝"): String = runBlocking {
        val did = "TB" + System.nanoTime()
        Backend.connectDevice(did)
        check(ApiClient.deviceApi.addDevice(AddDeviceRequest(name, did, "CN", "Asia/Shanghai")).isSuccess)
        did
    }

    fun info(): Map<String, Any?> = runBlocking { repository.getDeviceInfo(did).getOrThrow() }

    fun listed(): List<String> = runBlocking { repository.getDevices().getOrThrow().devices.map { it.did } }
}

/** Runs the main looper, where the view models resume, [step] of its clock at a time until [done]. */
fun ComposeTestRule.settle(step: Long = 100, done: () -> Boolean) = waitUntil(10_000) {
    waitForIdle()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
    done()
}

fun ComposeTestRule.settleOnText(text: String) = settle { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the node showing [text], scrolled into view first when it sits in a scrolling column. */
fun ComposeTestRule.click(text: String) {
    val node = onNodeWithText(text)
    runCatching { node.performScrollTo() }
    node.performClick()
}
