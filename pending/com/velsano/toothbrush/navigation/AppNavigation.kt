package com.velsano.toothbrush.navigation

import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.velsano.toothbrush.data.network.ServiceEndpointConfig
import com.velsano.toothbrush.data.network.ServiceEndpointConfigs
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.login.LoginRegion
import java.util.WeakHashMap

private const val BACK_NAVIGATION_DEBOUNCE_MS = 500L
/**
 * Weak keys let an entry go away once its NavController is no longer referenced elsewhere, so a
 * destroyed controller's timestamp is not kept alive. The map is read and written only inside the
 * lock below.
 */
private val lastBackNavigationTimes = WeakHashMap<NavController, Long>()

// Pops the back stack only if there is a previous entry and no other pop happened within the debounce window.
internal fun NavController.popBackStackSafely(): Boolean {
    // elapsedRealtime is monotonic, so changing the wall clock cannot shorten or stretch the
    // debounce window.
    val now = SystemClock.elapsedRealtime()
    synchronized(lastBackNavigationTimes) {
        if (previousBackStackEntry == null) return false
        val lastMs = lastBackNavigationTimes[this]
        // With a pop at 1000 ms, a second request at 1400 ms is refused because 400 < 500; one at
        // 1500 ms goes through.
        if (lastMs != null && now - lastMs < BACK_NAVIGATION_DEBOUNCE_MS) return false
        // The time is stored before popBackStack runs, so the window starts even if that pop then
        // returns false.
        lastBackNavigationTimes[this] = now
    }
    // Called outside the lock so navigation work does not hold up other callers waiting on the
    // map.
    return popBackStack()
}

private const val AUTH_PREFS_NAME = "auth_state_prefs"
private const val AUTH_KEY_LOGGED_IN = "logged_in"
private const val AUTH_KEY_AGREEMENT_ACCEPTED = "agreement_accepted"
private const val REGION_PREFS_NAME = "region_preferences"
private const val REGION_KEY_SELECTED = "selected_region"

private val deviceRootTabRoutes = setOf(
    "device_detail",
    "device_calendar",
    "device_goal"
)

private val deviceInnerRoutes = setOf(
    "device_detail",
    "device_detail?deviceId={deviceId}&source={source}",
    "device_calendar",
    "device_goal",
    "device_goal?deviceId={deviceId}&source={source}",
    "device_goal_editor",
    "device_goal_reward_picker",
    "device_goal_history",
    "device_reward_records",
    "device_offline_help",
    "device_settings",
    "voice_settings",
    "device_sharing",
    "firmware_update",
    "device_legal_info",
    "device_legal_user_agreement",
    "device_legal_privacy_policy",
    "factory_reset"
)

private val pushNavigationBlockedRoutes = setOf(
    "splash",
    "phone_login",
    "email_login",
    "reset_password",
    "one_tap_login",
    "bind_email",
    "google_bind_email",
    "bind_phone",
    "wechat_auth"
)

private fun selectedRegionFromName(regionName: String?): LoginRegion {
    // A null or unrecognised stored name falls back to MainlandChina.
    return LoginRegion.supported.find { it.name == regionName } ?: LoginRegion.MainlandChina
}

internal fun loginRouteForRegion(region: LoginRegion): String {
    return when (region) {
        LoginRegion.MainlandChina -> "phone_login"
        LoginRegion.UnitedStates -> "email_login"
    }
}

private fun serviceEndpointConfigFor(region: LoginRegion, languageTag: String): ServiceEndpointConfig {
    // Every region except UnitedStates gets the non-US endpoint config.
    return ServiceEndpointConfigs.forRegion(region == LoginRegion.UnitedStates, languageTag)
}

// Switches between device root tabs, keeping a single instance and saving/restoring tab state.
internal fun NavController.navigateToDeviceRootTab(route: String) {
    navigate(route) {
        launchSingleTop = true
        restoreState = true
        // Pops back to the parameterised device detail entry and keeps it, saving the state of the
        // popped tab so restoreState can bring it back later.
        popUpTo("device_detail?deviceId={deviceId}&source={source}") {
            inclusive = false
            saveState = true
        }
    }
}

@Composable
private fun DeviceRootTabsHost(
    initialTab: DeviceRootTab,
    navController: NavController,
    viewModel: DeviceSettingsViewModel,
    deviceViewModel: DeviceViewModel
) {
    // Keyed on initialTab, so a different initial tab resets both the selection and the visited
    // mask.
    var selectedTab by rememberSaveable(initialTab) { mutableStateOf(initialTab) }
    // Bit mask of tabs opened so far; a visited tab stays composed while hidden.
    var visitedTabs by rememberSaveable(initialTab) { mutableIntStateOf(1 shl initialTab.ordinal) }
    // OR keeps the bits of tabs already visited, so their screens stay composed.
    val selectTab = { tab: DeviceRootTab ->
        visitedTabs = visitedTabs or (1 shl tab.ordinal)
        selectedTab = tab
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (visitedTabs and (1 shl DeviceRootTab.DEVICE.ordinal) != 0) {
            PersistentDeviceRootTab(isSelected = selectedTab == DeviceRootTab.DEVICE) {
                DeviceDetailScreen(
                    navController = navController,
                    viewModel = viewModel,
                    deviceViewModel = deviceViewModel,
                    rootTabSelectedTab = selectedTab,
                    onRootTabSelected = selectTab,
                    onBackClick = {
                        if (selectedTab == DeviceRootTab.DEVICE) {
                            navController.popBackStackSafely()
                        } else {
                            // Back on a non-device tab switches to the device tab instead of
                            // leaving the screen.
                            selectTab(DeviceRootTab.DEVICE)
                        }
                    }
                )
            }
        }
        if (visitedTabs and (1 shl DeviceRootTab.CALENDAR.ordinal) != 0) {
            PersistentDeviceRootTab(isSelected = selectedTab == DeviceRootTab.CALENDAR) {
                DeviceCalendarScreen(
                    navController = navController,
                    viewModel = viewModel,
                    rootTabSelectedTab = selectedTab,
                    onRootTabSelected = selectTab,
                    onBackClick = {
                        if (selectedTab == DeviceRootTab.DEVICE) {
                            navController.popBackStackSafely()
                        } else {
                            selectTab(DeviceRootTab.DEVICE)
                        }
                    }
                )
            }
        }
        if (visitedTabs and (1 shl DeviceRootTab.GOAL.ordinal) != 0) {
            PersistentDeviceRootTab(isSelected = selectedTab == DeviceRootTab.GOAL) {
                DeviceGoalPrefillScreen(
                    navController = navController,
                    viewModel = viewModel,
                    rootTabSelectedTab = selectedTab,
                    onRootTabSelected = selectTab,
                    onBackClick = {
                        if (selectedTab == DeviceRootTab.DEVICE) {
                            navController.popBackStackSafely()
                        } else {
                            selectTab(DeviceRootTab.DEVICE)
                        }
                    }
                )
            }
        }
    }
}
