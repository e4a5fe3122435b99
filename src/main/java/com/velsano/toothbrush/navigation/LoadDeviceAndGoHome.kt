/*
 * Refreshes the device list and pops back to home, keeping the home entry itself. A blank did,
 * including an empty one, only forces a reload; otherwise it waits for that did to appear.
 */
package com.velsano.toothbrush.navigation

import androidx.navigation.NavController

import com.velsano.toothbrush.ui.device.DeviceViewModel

/**
 * 刷新设备列表后回到首页。
 *
 * did 非空时等待设备列表中出现该设备；did 为空时只刷新设备列表。
 */
suspend fun loadDeviceAndGoHome(
    deviceDid: String,
    deviceViewModel: DeviceViewModel,
    navController: NavController
) {
    if (deviceDid.isBlank()) {
        deviceViewModel.loadDevices(true)
    } else {
        // 无论设备是否已可见，都回到首页。
        deviceViewModel.loadDevicesUntilDeviceVisible(deviceDid)
    }
    navController.popBackStack("home", inclusive = false)
}
