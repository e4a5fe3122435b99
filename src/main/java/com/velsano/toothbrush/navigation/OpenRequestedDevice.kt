/*
 * Switches the settings screen to the device named by navigation arguments, skipping work when it
 * is already current and returning home when nothing valid can be shown. Lookup mirrors
 * loadGoalDevice: source "share" checks shared devices, anything else checks owned devices, each
 * trying cached entries before loading by id.
 */
package com.velsano.toothbrush.navigation

import android.content.Context

import androidx.navigation.NavController

import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.SharedDevicesViewModel

internal suspend fun openRequestedDevice(
    requestedDeviceId: String?,
    deviceSettingsViewModel: DeviceSettingsViewModel,
    navController: NavController,
    requestedDeviceSource: String,
    sharedDevicesViewModel: SharedDevicesViewModel,
    deviceViewModel: DeviceViewModel,
    context: Context
) {
    // A null or blank id keeps whatever device is already loaded; the screen is left for home only
    // when no device is current.
    if (requestedDeviceId.isNullOrBlank()) {
        if (!deviceSettingsViewModel.hasCurrentDevice()) {
            navController.popBackStack(
                route = "home",
                inclusive = false
            )
        }
        return
    }
    if (deviceSettingsViewModel.isCurrentDevice(requestedDeviceId)) {
        return
    }

    val device = if (requestedDeviceSource == "share") {
        sharedDevicesViewModel.findShareDevice(requestedDeviceId)
            ?: sharedDevicesViewModel.loadShareDeviceById(requestedDeviceId)
    } else {
        deviceViewModel.findDevice(requestedDeviceId)
            ?: deviceViewModel.loadDeviceById(requestedDeviceId)
    }
    if (device == null) {
        showLocalizedToast(context, "设备信息已失效，请刷新设备列表")
        navController.popBackStack(
            route = "home",
            inclusive = false
        )
        return
    }
    deviceSettingsViewModel.loadDevice(device, refreshOnLoad = false)
}
