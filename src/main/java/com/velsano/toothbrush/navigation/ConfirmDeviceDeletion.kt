/*
 * Deletes the current device, waits for the device list to drop it, then returns to home; a failed
 * delete only shows a toast.
 */
package com.velsano.toothbrush.navigation

import android.content.Context

import androidx.navigation.NavController

import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceViewModel

internal suspend fun confirmDeviceDeletion(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    deviceViewModel: DeviceViewModel,
    context: Context,
    navController: NavController
) {
    deviceSettingsViewModel.deleteCurrentDevice().onSuccess { deviceId ->
        // Poll the device list (4 attempts, 1500 ms apart) until the deleted device is gone
        val deleted = deviceViewModel.loadDevicesUntilDeviceAbsent(deviceId, 4, 1500L)
        // False means the deletion succeeded but the list still held the device after every poll,
        // so a toast is shown while navigation still proceeds.
        if (!deleted) {
            showLocalizedToast(context, "删除设备成功，设备列表同步中")
        }
        navController.popBackStack(
            route = "home",
            inclusive = false
        )
    }.onFailure {
        showLocalizedToast(context, "删除设备失败")
    }
}
