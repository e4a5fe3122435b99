/*
 * Adapts a boolean permission callback so the camera permission result reaches AddDeviceViewModel.
 */
package com.velsano.toothbrush.navigation

import com.velsano.toothbrush.ui.device.AddDeviceViewModel

internal class CameraPermissionHandler(
    private val viewModel: AddDeviceViewModel
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        viewModel.onCameraPermissionResult(granted)
    }
}
