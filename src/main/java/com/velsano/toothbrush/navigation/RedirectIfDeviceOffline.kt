/*
 * When the settings state reports the device offline, returns to device detail by popping back to
 * it or, if that pop fails, by navigating to the detail root tab.
 */
package com.velsano.toothbrush.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.velsano.toothbrush.ui.device.DeviceSettingsUiState

internal suspend fun redirectIfDeviceOffline(
    navController: NavController,
    settingsUiState: State<DeviceSettingsUiState>
) {
    if (!settingsUiState.value.isDeviceOnline) {
        val returnedToDetail = navController.popBackStack(
            route = "device_detail?deviceId={deviceId}&source={source}",
            inclusive = false
        )
        if (!returnedToDetail) {
            navController.navigateToDeviceRootTab(
                route = "device_detail"
            )
        }
    }
}
