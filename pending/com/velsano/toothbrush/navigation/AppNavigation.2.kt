package com.velsano.toothbrush.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.velsano.toothbrush.ui.device.DeviceCalendarScreen
import com.velsano.toothbrush.ui.device.DeviceDetailScreen
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.GoalCenterScreen

// This file holds one part of the navigation top level functions. It covers the
// device root tab screens: the device detail, calendar and goal center content,
// with their tab switching and navigation actions. The members used here but
// declared elsewhere are:
//   private fun deviceRootTabsSelectedTab(selectedTab: MutableState<DeviceRootTab>): DeviceRootTab
//   private fun deviceRootTabsSelectTab(visitedTabs: MutableIntState, selectedTab: MutableState<DeviceRootTab>, tab: DeviceRootTab)

@Composable
private fun DeviceRootTabsDeviceScreen(
    viewModel: DeviceSettingsViewModel,
    selectedTab: MutableState<DeviceRootTab>,
    navController: NavController,
    visitedTabs: MutableIntState,
    deviceViewModel: DeviceViewModel
) {
    // The scan action switches to the device tab before opening device settings, so that tab is
    // the one shown when the settings route is popped. isActive is true only while DEVICE is the
    // selected tab.
    DeviceDetailScreen(
        viewModel = viewModel,
        onScanClick = {
            deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.DEVICE)
            navController.navigate("device_settings")
        },
        onConnectedDeviceClick = { deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.CALENDAR) },
        onRetrySyncClick = { deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.GOAL) },
        onDetailSettingsClick = {
            // Device settings are only reachable while the device is online
            if (viewModel.uiState.value.isDeviceOnline) {
                // The online flag is read from the current state at tap time, so a tap on an
                // offline device does nothing.
                navController.navigate("device_settings")
            }
        },
        onNotPairedClick = { navController.navigate("device_offline_help") },
        onRefresh = { deviceViewModel.loadDevices(autoScan = true, navigateBackAfterConnect = false) },
        isActive = deviceRootTabsSelectedTab(selectedTab) == DeviceRootTab.DEVICE
    )
}

@Composable
private fun DeviceRootTabsCalendarScreen(
    viewModel: DeviceSettingsViewModel,
    selectedTab: MutableState<DeviceRootTab>,
    navController: NavController,
    visitedTabs: MutableIntState
) {
    // The calendar screen takes no isActive flag, unlike the device screen.
    DeviceCalendarScreen(
        viewModel = viewModel,
        onScanClick = {
            deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.DEVICE)
            navController.navigate("device_settings")
        },
        onNavigateToDevice = { deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.DEVICE) },
        onNavigateToGoal = { deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.GOAL) }
    )
}

@Composable
private fun DeviceRootTabsGoalScreen(
    viewModel: DeviceSettingsViewModel,
    selectedTab: MutableState<DeviceRootTab>,
    navController: NavController,
    visitedTabs: MutableIntState
) {
    // Tab switches only update selectedTab and visitedTabs, while history, reward records and the
    // goal editor are pushed as routes.
    GoalCenterScreen(
        viewModel = viewModel,
        onScanClick = {
            deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.DEVICE)
            navController.navigate("device_settings")
        },
        onCreateGoalClick = {
            viewModel.resetGoalDraft()
            navController.navigate("device_goal_editor")
        },
        onNavigateToCalendar = { deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.CALENDAR) },
        onNavigateToDevice = { deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.DEVICE) },
        onNavigateToHistory = { navController.navigate("device_goal_history") },
        onNavigateToRewardRecords = { navController.navigate("device_reward_records") }
    )
}
