/*
 * Factory-resets the current device. On success it clears the reset state, waits for the returned
 * did to leave the device list, and pops back to home. On failure it only shows a toast and stays
 * on the current screen. The failure is never passed back to the caller.
 */
package com.velsano.toothbrush.navigation

import android.content.Context

import androidx.navigation.NavController

import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceViewModel

/**
 * 设备信息页恢复出厂设置后的导航收口逻辑。
 */
suspend fun restoreFactoryResetAndGoHome(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    deviceViewModel: DeviceViewModel,
    context: Context,
    navController: NavController
) {
    deviceSettingsViewModel.factoryResetCurrentDevice()
        .onSuccess { deletedDid ->
            deviceSettingsViewModel.resetFactoryResetState()
            val stableAbsent = deviceViewModel.loadDevicesUntilDeviceAbsent(deletedDid, 4, 1500L)
            if (!stableAbsent) {
                showLocalizedToast(context, "恢复出厂设置成功，设备列表同步中")
            }
            navController.popBackStack("home", inclusive = false)
        }
        .onFailure {
            showLocalizedToast(context, "恢复出厂设置失败")
        }
}
