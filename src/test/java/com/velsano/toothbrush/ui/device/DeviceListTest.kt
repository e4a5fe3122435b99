/*
 * Drives the device list screen under Robolectric against the Backend stubs. It binds brushes
 * through ApiClient's device API, connects only one of them on Backend, and renders DeviceScreen
 * with a DeviceViewModel over a DeviceRepository. It then checks online status, rename, delete and
 * swipe-to-refresh both on screen and in what getDevices returns. waitFor lets compose idle inside
 * each poll so that view model callbacks on the main looper run. Every step after setContent waits
 * for UI or backend state before it asserts.
 */
package com.velsano.toothbrush.ui.device

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.data.provisioning.AddDeviceRequest
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend

/** The home Device tab on the backend stand-in: list with status, rename, delete, pull to refresh. */
@RunWith(RobolectricTestRunner::class)
class DeviceListTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Field initialisers run in order when the test instance is built, so the session is signed in
     * before any bind, repository or view model call goes out.
     */
    private val session = BackendSession().apply { signIn() }
    private val repository = DeviceRepository(ApiClient.deviceApi)

    /**
     * Adds the device straight through addDevice and not through the view model, so the screen
     * only learns of it on its own load or a refresh.
     */
    private fun bind(did: String, name: String) = runBlocking {
        ApiClient.deviceApi.addDevice(AddDeviceRequest(displayName = name, did = did, region = "CN", timezone = "Asia/Shanghai"))
    }

    /**
     * getOrThrow makes a failed request fail the test instead of reading as an empty list of
     * names.
     */
    private fun backendNames() = runBlocking { repository.getDevices(type = 2).getOrThrow().devices.map { it.displayName } }

    // The view model resumes on the main looper, which the compose rule runs while idling.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * assertExists throws when the node is absent; runCatching turns that into false, so waitFor
     * keeps retrying until its 10 second limit.
     */
    private fun waitForText(text: String) = waitFor { runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess }

    @Test
    fun listsRenamesDeletesAndRefreshes() {
        // The last six digits of nanoTime give this run its own dids, so bindings from other runs
        // on the same Backend do not collide with them.
        val stamp = System.nanoTime().toString().takeLast(6)
        // Only A is connected on Backend, which is what lets it report online; B is bound without
        // a connection.
        Backend.connectDevice("TB-A$stamp", "T1")
        bind("TB-A$stamp", "Brush A")
        bind("TB-B$stamp", "Brush B") // never came online
        val viewModel = DeviceViewModel(repository)
        compose.setContent { DeviceScreen(viewModel = viewModel) }

        // The names can appear before per-device status arrives, so the test waits for a battery
        // reading before it reads the online map.
        waitForText("Brush B")
        waitFor { viewModel.uiState.value.devices.any { it.batteryPercent == 100 } }
        val status = viewModel.uiState.value.devices.associate { it.name to it.isOnline }
        assertEquals(mapOf("Brush A" to true, "Brush B" to false), status)

        // Each row's menu is found by its content description, the device name followed by "更多操作".
        compose.onNodeWithContentDescription("Brush A更多操作").performClick()
        compose.onNodeWithText("重命名").performClick()
        compose.onNodeWithTag("deviceRenameInput").performTextReplacement("Bath brush")
        compose.onNodeWithText("确定").performClick()
        waitForText("Bath brush")
        // Seeing the name on screen does not prove it was saved, so the backend's list is polled
        // as well.
        waitFor { "Bath brush" in backendNames() }

        compose.onNodeWithContentDescription("Brush B更多操作").performClick()
        // The first click picks the menu entry "删除设备"; the second confirms in the dialog with
        // "删除".
        compose.onNodeWithText("删除设备").performClick()
        compose.onNodeWithText("删除").performClick()
        // The test waits on the view model's list shrinking to one, then checks that the row is
        // gone and that the backend holds only the renamed A.
        waitFor { viewModel.uiState.value.devices.size == 1 }
        compose.onNodeWithText("Brush B").assertDoesNotExist()
        assertEquals(listOf("Bath brush"), backendNames())

        // C is bound behind the screen's back, so it can only appear once the swipe from 20% to
        // 90% of the root's height triggers a refresh.
        bind("TB-C$stamp", "Brush C")
        compose.onRoot().performTouchInput { swipeDown(startY = height * 0.2f, endY = height * 0.9f) }
        waitForText("Brush C")
    }
}
