/*
 * Reacts to pushed device wake and sleep messages by reloading device status, but only while a
 * device inner route is shown and the message either names no device or names the current one. A
 * reload happens only when the message contradicts the cached online flag, so a wake for an
 * already-online device is ignored.
 */
package com.velsano.toothbrush.navigation

import androidx.navigation.NavHostController
import com.velsano.toothbrush.push.PushTransparentMessage
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import kotlinx.coroutines.flow.FlowCollector

// 处理设备上下线透传：仅在设备内页且消息属于当前设备时，按在线状态变化重新拉取设备状态。
internal class DeviceTransparentMessageCollector(
    private val navController: NavHostController,
    private val deviceSettingsViewModel: DeviceSettingsViewModel,
) : FlowCollector<PushTransparentMessage> {
    override suspend fun emit(message: PushTransparentMessage) {
        val currentRoute = navController.currentBackStackEntry?.destination?.route
        val isOnline = deviceSettingsViewModel.uiState.value.isDeviceOnline
        // A blank or missing deviceId is treated as applying to the current device.
        if (message.deviceId.isNullOrBlank() || deviceSettingsViewModel.isCurrentDevice(message.deviceId)) {
            if (currentRoute?.isDeviceInnerRoute() == true) {
                when (message) {
                    is PushTransparentMessage.DeviceWake -> {
                        if (!isOnline) {
                            deviceSettingsViewModel.retryLoadDeviceStatus()
                        }
                    }
                    is PushTransparentMessage.DeviceSleep -> {
                        if (isOnline) {
                            deviceSettingsViewModel.retryLoadDeviceStatus()
                        }
                    }
                }
            }
        }
    }
}
