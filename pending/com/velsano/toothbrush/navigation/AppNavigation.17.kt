package com.velsano.toothbrush.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavType
import com.velsano.toothbrush.R
import com.velsano.toothbrush.ui.device.DeviceOfflineHelpScreen
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.GoalEditorScreen
import com.velsano.toothbrush.ui.device.SharedDevicesViewModel

@Composable
private fun AnimatedContentScope.deviceGraphDeviceEntry(
        deviceSettingsViewModel: DeviceSettingsViewModel,
        navController: NavController,
        sharedDevicesViewModel: SharedDevicesViewModel,
        deviceViewModel: DeviceViewModel,
        backStackEntry: NavBackStackEntry
) {
    val context = LocalContext.current
    val requestedDeviceId = backStackEntry.arguments?.getString("deviceId")
    // A missing source is treated as "owned".
    val requestedDeviceSource = backStackEntry.arguments?.getString("source") ?: "owned"
    val isCurrentDevice =
        requestedDeviceId.isNullOrBlank() ||
            deviceSettingsViewModel.isCurrentDevice(requestedDeviceId)
    // Keyed only on id and source, so it runs once per requested device, not on every
    // recomposition.
    LaunchedEffect(requestedDeviceId, requestedDeviceSource) {
        if (requestedDeviceId.isNullOrBlank()) return@LaunchedEffect
        if (deviceSettingsViewModel.isCurrentDevice(requestedDeviceId)) return@LaunchedEffect

        // Selection, current device and control state are cleared before reconnecting, so the
        // reconnect does not start from the previous device's state.
        if (requestedDeviceSource == "shared") {
            sharedDevicesViewModel.clearSelection()
            deviceSettingsViewModel.clearCurrentDevice()
            deviceViewModel.clearDeviceControlState()
            deviceViewModel.reconnectToDevice(
                deviceName =
                    context.getString(
                        R.string.action_device_fallback_name,
                        requestedDeviceId.takeLast(4)
                    )
            )
        } else {
            // An owned device that is not current goes back to the device list. USAGE_HOME stays
            // on the stack, and single-top avoids stacking a second list.
            navController.navigate(AppRoute.DEVICES.route) {
                popUpTo(AppRoute.USAGE_HOME.route) { inclusive = false }
                launchSingleTop = true
            }
        }
    }
    if (isCurrentDevice) {
        DeviceRootTabsHost(
            initialTab = DeviceRootTab.DEVICE,
            navController = navController,
            viewModel = deviceSettingsViewModel,
            deviceViewModel = deviceViewModel
        )
    } else {
        // The loading screen stays until the requested id becomes the current device.
        DeviceDetailRestoreLoadingScreen()
    }
}

@Composable
private fun AnimatedContentScope.deviceGraphOfflineHelpEntry(
        navController: NavController,
        backStackEntry: NavBackStackEntry
) {
    DeviceOfflineHelpScreen(
        onBack = { navController.popBackStackSafely() },
        onNavigateBack = { navController.popBackStackSafely() }
    )
}

@Composable
private fun AnimatedContentScope.deviceGraphCalendarEntry(
        navController: NavController,
        deviceSettingsViewModel: DeviceSettingsViewModel,
        deviceViewModel: DeviceViewModel,
        backStackEntry: NavBackStackEntry
) {
    DeviceRootTabsHost(
        initialTab = DeviceRootTab.CALENDAR,
        navController = navController,
        viewModel = deviceSettingsViewModel,
        deviceViewModel = deviceViewModel
    )
}

private fun NavArgumentBuilder.deviceGraphStringArgument() {
    type = NavType.StringType
    // The argument may be absent from the route, and reading it then yields null.
    nullable = true
    defaultValue = null
}

private fun NavArgumentBuilder.deviceGraphSourceArgument() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

@Composable
private fun AnimatedContentScope.deviceGraphGoalEntry(
        deviceSettingsViewModel: DeviceSettingsViewModel,
        sharedDevicesViewModel: SharedDevicesViewModel,
        deviceViewModel: DeviceViewModel,
        navController: NavController,
        backStackEntry: NavBackStackEntry
) {
    val context = LocalContext.current
    val goalDeviceUiState by deviceSettingsViewModel.uiState.collectAsState()
    val requestedDeviceId = backStackEntry.arguments?.getString("deviceId")
    val requestedDeviceSource = backStackEntry.arguments?.getString("source") ?: "owned"
    // Unlike the device entry, the goal tab also waits for a non-blank device name before it
    // counts as ready.
    val isCurrentDeviceReady =
        requestedDeviceId.isNullOrBlank() ||
            (goalDeviceUiState.deviceName.isNotBlank() &&
                deviceSettingsViewModel.isCurrentDevice(requestedDeviceId))
    LaunchedEffect(requestedDeviceId, requestedDeviceSource) {
        // This is the value from the composition that launched the effect. Later changes to
        // readiness do not restart it.
        if (isCurrentDeviceReady) return@LaunchedEffect
        // Owned devices, and current devices whose name is still blank, trigger nothing here. The
        // screen keeps loading until the state changes.
        if (requestedDeviceId.isNullOrBlank() ||
            requestedDeviceSource != "shared" ||
            deviceSettingsViewModel.isCurrentDevice(requestedDeviceId)
        ) {
            return@LaunchedEffect
        }

        sharedDevicesViewModel.clearSelection()
        deviceSettingsViewModel.clearCurrentDevice()
        deviceViewModel.clearDeviceControlState()
        deviceViewModel.reconnectToDevice(
            deviceName =
                context.getString(
                    R.string.action_device_fallback_name,
                    requestedDeviceId.takeLast(4)
                )
        )
    }
    if (isCurrentDeviceReady) {
        DeviceRootTabsHost(
            initialTab = DeviceRootTab.GOAL,
            navController = navController,
            viewModel = deviceSettingsViewModel,
            deviceViewModel = deviceViewModel
        )
    } else {
        DeviceDetailRestoreLoadingScreen()
    }
}

@Composable
private fun AnimatedContentScope.deviceGraphGoalEditorEntry(
        deviceSettingsViewModel: DeviceSettingsViewModel,
        navController: NavController,
        backStackEntry: NavBackStackEntry
) {
    GoalEditorScreen(
        viewModel = deviceSettingsViewModel,
        onBack = { navController.popBackStackSafely() },
        onChooseReward = { navController.navigate("device_goal_reward_picker") },
        onNavigateCalendar = {
            navController.navigateToDeviceRootTab("device_calendar")
        },
        onNavigateDevice = { navController.navigateToDeviceRootTab("device_detail") },
        onClose = { navController.popBackStackSafely() }
    )
}
