package com.velsano.toothbrush.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.GoalHistoryScreen
import com.velsano.toothbrush.ui.device.GoalRewardPickerScreen
import com.velsano.toothbrush.ui.device.DeviceSettingsScreen
import com.velsano.toothbrush.ui.device.RewardRecordScreen
import kotlinx.coroutines.launch

fun NavGraphBuilder.goalRewardPickerRoute(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    navController: NavController
) {
    // Selecting a reward only pops back, so the choice reaches the previous screen only through
    // the shared deviceSettingsViewModel.
    composable("goal_reward_picker") {
        GoalRewardPickerScreen(
            viewModel = deviceSettingsViewModel,
            onNavigateBack = { navController.popBackStackSafely() },
            onRewardSelected = { navController.popBackStackSafely() }
        )
    }
}

fun NavGraphBuilder.goalHistoryRoute(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    navController: NavController
) {
    composable("goal_history") {
        GoalHistoryScreen(
            viewModel = deviceSettingsViewModel,
            onNavigateBack = { navController.popBackStackSafely() }
        )
    }
}

fun NavGraphBuilder.rewardRecordRoute(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    navController: NavController
) {
    composable("reward_record") {
        RewardRecordScreen(
            viewModel = deviceSettingsViewModel,
            onNavigateBack = { navController.popBackStackSafely() }
        )
    }
}

fun NavGraphBuilder.deviceSettingsRoute(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    navController: NavController,
    deviceViewModel: DeviceViewModel
) {
    composable("device_settings") {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Kept as State, not its value, so the click handlers below read isOwner at click time.
        val settingsUiState = deviceSettingsViewModel.uiState.collectAsState()
        val deviceOnline = settingsUiState.value.isDeviceOnline
        // Re-runs whenever the device's online state changes
        LaunchedEffect(deviceOnline) {
            // Receives the State itself, so it can read values newer than the deviceOnline that
            // keyed this run.
            deviceSettingsEffect(navController, settingsUiState)
        }

        DeviceSettingsScreen(
            viewModel = deviceSettingsViewModel,
            onNavigateBack = { navController.popBackStackSafely() },
            onNavigateToVoiceSettings = { navController.navigate("voice_settings") },
            onNavigateToDeviceSharing = {
                if (settingsUiState.value.isOwner) {
                    navController.navigate("device_sharing")
                }
            },
            onNavigateToFirmwareUpdate = {
                if (settingsUiState.value.isOwner) {
                    // The update check starts before navigating; firmware_update is not given this
                    // view model here.
                    deviceSettingsViewModel.checkFirmwareUpdate()
                    navController.navigate("firmware_update")
                }
            },
            onUnbindConfirm = {
                if (settingsUiState.value.isOwner) {
                    // This scope is cancelled when this destination leaves composition, which
                    // cancels an unbind still running.
                    scope.launch {
                        deviceSettingsViewModel.unbindDevice(
                            context = context,
                            onUnbindSuccess = { deviceViewModel.refreshDevices(context) },
                            onUnbindFailure = { navController.popBackStackSafely() },
                            onUnbindErrorWithTime = { error, timestamp ->
                                deviceViewModel.setUnbindCleanupError(error, timestamp)
                                deviceViewModel.refreshDevices(context)
                                navController.navigate("device_list")
                            }
                        )
                    }
                }
            },
            onNavigateToLegalInfo = {
                if (settingsUiState.value.isOwner) {
                    navController.navigate("device_legal_info")
                }
            }
        )
    }
}
