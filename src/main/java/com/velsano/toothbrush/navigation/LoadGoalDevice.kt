/*
 * Ensures a device is loaded into DeviceSettingsViewModel unless the caller reports it ready,
 * resolving the id against shared or owned devices and leaving for home when nothing is found.
 */
package com.velsano.toothbrush.navigation

import android.content.Context

import androidx.navigation.NavController

import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.SharedDevicesViewModel

internal suspend fun loadGoalDevice(
    isGoalDeviceReady: Boolean,
    requestedDeviceSource: String,
    sharedDevicesViewModel: SharedDevicesViewModel,
    requestedDeviceId: String,
    deviceViewModel: DeviceViewModel,
    context: Context,
    navController: NavController,
    deviceSettingsViewModel: DeviceSettingsViewModel
) {
    if (isGoalDeviceReady) {
        return
    }
    // Any source other than exactly "share" uses the owned-device lookup; each branch tries the
    // in-memory list first and loads by id only on a miss.
    val device = if (requestedDeviceSource == "share") {
        sharedDevicesViewModel.findShareDevice(requestedDeviceId)
            ?: sharedDevicesViewModel.loadShareDeviceById(requestedDeviceId)
    } else {
        deviceViewModel.findDevice(requestedDeviceId)
            ?: deviceViewModel.loadDeviceById(requestedDeviceId)
    }
    // Popping with inclusive false keeps home itself on the stack, so the user lands on it.
    if (device == null) {
        showLocalizedToast(context, "设备信息已失效，请刷新设备列表")
        navController.popBackStack(
            route = "home",
            inclusive = false
        )
        return
    }
    // Uses the default arguments, unlike openRequestedDevice, which passes refreshOnLoad = false.
    deviceSettingsViewModel.loadDevice(device)
}
