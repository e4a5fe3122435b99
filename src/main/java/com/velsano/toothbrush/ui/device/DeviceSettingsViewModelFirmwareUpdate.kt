/*
 * Suspends while pollFirmwareUpgradeProgress runs for the given device.
 */
package com.velsano.toothbrush.ui.device

internal suspend fun DeviceSettingsViewModel.awaitFirmwareUpgrade(deviceId: String) {
  pollFirmwareUpgradeProgress(deviceId)
}
