/*
 * Runs the device settings, voice pack, firmware update and factory reset screens in Compose
 * against the Backend stubs. Each test gets its own BoundToothbrush, and its view model and state
 * are read directly. @Before settles until the detail status has loaded. Tests click through a
 * screen, then wait on brush.info() (the backend's record) or on the view model state. The refusal
 * cases delete the device on the backend first, so the next write fails and the view model has to
 * restore the value it showed optimistically. Backend.advanceClock moves the stub's time forward
 * to finish the voice pack switch and the firmware upgrade.
 */
package com.velsano.toothbrush.ui.device

import androidx.activity.ComponentActivity
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend

/** Device settings, voice pack, firmware and factory reset on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class DeviceSettingsScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * JUnit builds a new instance for each test, so every test binds a brush of its own.
     */
    private val brush = BoundToothbrush()
    private val viewModel = brush.viewModel
    /**
     * A getter, so each read sees the brush's current state rather than one taken when the
     * instance was built.
     */
    private val state get() = brush.state

    @Before
    fun deviceLoaded() = compose.settle { !state.isDetailStatusLoading }

    @Test
    fun settingsAreSavedTheBrushRenamedItsHeadResetAndItIsUnbound() {
        // A paste amount of 0 and a head usage of 30 are written before the screen opens, so the
        // sync on entry must show them as AGE_3_6 and "0/30天".
        runBlocking {
            brush.repository.updateDeviceSettings(brush.did, mapOf("pasteAmount" to 0)).getOrThrow()
            brush.repository.updateToothbrushBrushHeadUsage(brush.did, 30).getOrThrow()
        }
        var unbound = false
        compose.setContent {
            val scope = rememberCoroutineScope()
            DeviceSettingsScreen(viewModel, onUnbindConfirm = {
                // as navigation's confirmDeviceDeletion does
                scope.launch { viewModel.deleteCurrentDevice().onSuccess { unbound = true } }
            })
        }
        // entering syncs what the brush holds
        compose.settle { state.pasteAmountAgeGroup == PasteAmountAgeGroup.AGE_3_6 }
        compose.onNodeWithText("0/30天").assertExists()

        // Each change is saved on its own; the backend then holds cleanMode and volumeLevel as 2.0
        // and extrudePaste as true.
        compose.click("恒牙模式")
        compose.click("高音量")
        compose.onNodeWithTag("deviceSettingsPasteModeSwitch").performScrollTo().performClick()
        compose.settle { brush.info()["extrudePaste"] == true && (brush.info()["settings"] as Map<*, *>)["volumeLevel"] == 2.0 }
        assertEquals(2.0, (brush.info()["settings"] as Map<*, *>)["cleanMode"])

        compose.click("设备名称")
        compose.onNodeWithTag("deviceSettingsRenameInput").performTextReplacement("浴室牙刷")
        compose.click("确定")
        compose.settle { runBlocking { brush.repository.getDevices().getOrThrow() }.devices.single().displayName == "浴室牙刷" }

        // Confirming the head reset sets the backend's total to 90 days, and the label follows to
        // "0/90天".
        compose.click("0/30天")
        compose.click("确定")
        compose.settle { brush.info()["brushHeadTotalDays"] == 90.0 }
        compose.onNodeWithText("0/90天").assertExists()

        // unbound only turns true when deleteCurrentDevice succeeds, and the brush must then be
        // gone from the backend's list.
        compose.click("解绑牙刷")
        compose.click("确定")
        compose.settle { unbound }
        assertFalse(brush.did in brush.listed())
    }

    @Test
    fun refusedPasteModeRenameAndBrushHeadResetAreRolledBack() {
        // The head usage is reloaded into state as 30 before the device is deleted, so a rollback
        // has a known value to return to.
        runBlocking { brush.repository.updateToothbrushBrushHeadUsage(brush.did, 30).getOrThrow() }
        viewModel.retryLoadDeviceStatus()
        compose.settle { state.brushHeadTotalDays == 30 }
        // From here on every write for this did is refused; each change below shows its new value
        // at once and then has to revert.
        runBlocking { brush.repository.deleteDevice(brush.did).getOrThrow() } // unbound elsewhere

        // The message is consumed after each check, so the next wait cannot pass on a stale error.
        fun refused(expectedError: String) {
            compose.settle { state.actionErrorMessage != null }
            assertEquals(expectedError, state.actionErrorMessage)
            viewModel.consumeActionErrorMessage()
        }
        viewModel.setPasteMode(PasteMode.CONTINUOUS)
        assertEquals(PasteMode.CONTINUOUS, state.pasteMode) // shown before the backend answers
        refused("出膏控制失败")
        assertEquals(PasteMode.LONG_PRESS, state.pasteMode)

        viewModel.showRenameDialog()
        viewModel.updateRenameText("新名字")
        viewModel.confirmRename()
        assertEquals("新名字", state.deviceName)
        refused("设备重命名失败")
        // The name reverts to the one it held before the rename.
        assertEquals("大宝", state.deviceName)

        viewModel.confirmBrushHeadReset()
        // The reset shows 90 days at once and goes back to 30 after the refusal.
        assertEquals(90, state.brushHeadTotalDays)
        refused("刷头重置失败")
        assertEquals(30, state.brushHeadTotalDays)
    }

    @Test
    fun voicePackIsSwitchedAndPolledUntilDone() {
        compose.setContent { VoiceSettingsScreen(viewModel) }
        compose.settleOnText("English")
        compose.click("English")
        // The switching flag is set synchronously by the click, before any backend reply.
        assertTrue(state.isVoicePackSwitching)
        compose.settle { state.voicePackSwitchStatusText?.startsWith("切换语音包中") == true }
        // Moving the stub clock on 5 seconds lets the switch finish, so polling sees it done and
        // stores "en" on the device.
        Backend.advanceClock(5_000)
        compose.settle(step = 500) { !state.isVoicePackSwitching }
        assertEquals("en", state.selectedVoicePackKey)
        assertEquals("en", (brush.info()["settings"] as Map<*, *>)["voicePack"])
    }

    @Test
    fun firmwareIsCheckedUpgradedAndReconnected() {
        var done = false
        // The check has to run before the screen opens, which then shows the offered version
        // 1.1.0.
        viewModel.checkFirmwareUpdate() // navigation checks before opening the page
        compose.setContent { FirmwareUpdateScreen(viewModel, onDone = { done = true }) }
        compose.settleOnText("检测到新固件版本")
        compose.onNodeWithText("最新版本号：1.1.0").assertExists()
        compose.click("立即更新")
        compose.settle { brush.info()["globalState"] == 2.0 } // the upgrade runs on the brush
        compose.onNodeWithText("请保持设备连接").assertExists()
        // Advancing the clock 5 seconds ends the upgrade; afterwards the device reports 1.1.0.
        Backend.advanceClock(5_000)
        compose.settleOnText("升级成功，等待设备重连")
        compose.onNodeWithTag("firmwareReconnectConfirmButton").performClick()
        // The confirm button calls onDone directly, so done is checked with no wait.
        assertTrue(done)
        assertEquals("1.1.0", brush.info()["firmwareVersion"])
    }

    @Test
    fun firmwareUpgradeRefusedShowsTheFailurePage() {
        viewModel.checkFirmwareUpdate()
        compose.setContent { FirmwareUpdateScreen(viewModel) }
        compose.settleOnText("立即更新")
        // The device is deleted after the check has succeeded, so only the upgrade request itself
        // is refused, leaving FAILED state and a retry prompt.
        runBlocking { brush.repository.deleteDevice(brush.did).getOrThrow() }
        compose.click("立即更新")
        compose.settleOnText("升级失败")
        assertEquals(FirmwareState.FAILED, state.firmwareState)
        compose.onNodeWithText("点击重试").assertExists()
    }

    @Test
    fun factoryResetCountsDownThenResetsTheBrushOnTheBackend() {
        var home = false
        compose.setContent {
            val scope = rememberCoroutineScope()
            FactoryResetScreen(viewModel, onFactoryReset = {
                scope.launch { viewModel.factoryResetCurrentDevice().onSuccess { viewModel.resetFactoryResetState(); home = true } }
            })
        }
        // During the countdown the button is labelled "5s后确定" and disabled; it only works once
        // factoryResetReady holds.
        compose.onNodeWithText("5s后确定").assertIsNotEnabled()
        compose.settle(step = 1_000) { state.factoryResetReady }
        compose.click("确定")
        compose.settle { home }
        // A successful reset leaves the did off the backend's device list.
        assertFalse(brush.did in brush.listed())
    }
}
