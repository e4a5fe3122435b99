/*
 * Tests the QR path of adding a device. The scan screen without camera permission shows its prompt
 * and opens the help page. AddDeviceViewModel then judges decoded QR text. onScanResult returns a
 * device only for JSON that carries both a model and a did, and otherwise returns null and may
 * record an error message. A successful scan also clears the error and stores the device's display
 * name in uiState.
 */
package com.velsano.toothbrush.ui.device

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Add by QR: the help page from the scan screen, and the decoded text checked by AddDeviceViewModel. */
@RunWith(RobolectricTestRunner::class)
class AddDeviceQrTest {
    /**
     * Hosts either the scan screen or its help page, as chosen by showHelp.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun helpPageOpensAndOnlyToothbrushQrTextIsAccepted() {
        // No product loader is passed, because only the scan handling is used.
        val viewModel = AddDeviceViewModel()
        var showHelp by mutableStateOf(false)
        compose.setContent {
            if (showHelp) {
                AddDeviceQrHelpScreen(onBack = { showHelp = false })
            } else {
                // The permission result goes straight to the view model, as a real scanner screen
                // would report it.
                AddDeviceQRScreen(
                    onQrHelpClick = { showHelp = true },
                    onCameraPermissionResult = viewModel::onCameraPermissionResult,
                )
            }
        }
        // No camera permission under Robolectric: the panel asks for it.
        compose.onNodeWithText("未授权相机权限").assertExists()
        // The help link switches the state, so the help page replaces the scan screen.
        compose.onNodeWithText("二维码在哪里").performClick()
        compose.onNodeWithText("二维码通常位于设备表面或说明书、包装盒等地方，请仔细查看。").assertExists()

        // What the scanner hands over once a code is decoded.
        assertNull(viewModel.onScanResult("https://example.com/device/T1"))
        assertEquals("请扫描牙刷设备二维码", viewModel.uiState.value.scanErrorMessage)
        // JSON with a did but no model is also rejected.
        assertNull(viewModel.onScanResult("""{"did":"D-1"}"""))
        // Whitespace around the JSON is tolerated, and both fields are copied to the device.
        val device = viewModel.onScanResult(""" {"model":"T1","did":"D-1"} """)!!
        assertEquals("T1" to "D-1", device.productModel to device.did)
        // A good scan clears the earlier error.
        assertNull(viewModel.uiState.value.scanErrorMessage)
        assertEquals(device.displayName, viewModel.uiState.value.scannedDeviceName)
    }
}
