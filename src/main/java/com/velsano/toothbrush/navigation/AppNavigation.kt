/*
 * Builds the app's Compose navigation: one NavHost that starts at splash and holds a login group
 * chosen by region, the home screen, a device group with three persistent root tabs, and a profile
 * group. AppNavigation creates the API client, repositories and ViewModels once. It keeps the
 * sign-in, agreement, language, region and dialog flags in saveable MutableStates, seeded from
 * SharedPreferences, and hands them to the route builders as parameters and lambdas. Push
 * requests, transparent push messages, session expiry and lifecycle resume events all drive the
 * same NavController. Most back actions go through popBackStackSafely, which drops a pop that
 * comes too soon after the previous one on the same controller.
 */
package com.velsano.toothbrush.navigation

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.velsano.toothbrush.R
import com.velsano.toothbrush.data.network.AgreementH5Type
import com.velsano.toothbrush.data.network.AgreementRepository
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.data.network.ServiceEndpointConfig
import com.velsano.toothbrush.data.network.ServiceEndpointConfigs
import com.velsano.toothbrush.data.network.TokenManager
import com.velsano.toothbrush.data.network.UserNotifyRepository
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.data.provisioning.ProvisioningRepository
import com.velsano.toothbrush.data.provisioning.WifiHelper
import com.velsano.toothbrush.i18n.AppLocalizer
import com.velsano.toothbrush.push.PushDestination
import com.velsano.toothbrush.push.PushNavigationManager
import com.velsano.toothbrush.push.PushNavigationRequest
import com.velsano.toothbrush.push.PushPreferenceStore
import com.velsano.toothbrush.push.PushService
import com.velsano.toothbrush.push.PushTransparentMessageManager
import com.velsano.toothbrush.push.createPushGateway
import com.velsano.toothbrush.settings.LanguagePreferenceStore
import com.velsano.toothbrush.ui.device.AddDeviceListScreen
import com.velsano.toothbrush.ui.device.AddDeviceProvisionScreen
import com.velsano.toothbrush.ui.device.AddDeviceProvisionViewModel
import com.velsano.toothbrush.ui.device.AddDeviceQRScreen
import com.velsano.toothbrush.ui.device.AddDeviceQrHelpScreen
import com.velsano.toothbrush.ui.device.AddDeviceViewModel
import com.velsano.toothbrush.ui.device.DeviceCalendarScreen
import com.velsano.toothbrush.ui.device.DeviceDetailScreen
import com.velsano.toothbrush.ui.device.DeviceLegalInfoScreen
import com.velsano.toothbrush.ui.device.DeviceOfflineHelpScreen
import com.velsano.toothbrush.ui.device.DeviceSettingsScreen
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceSharingScreen
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.FactoryResetScreen
import com.velsano.toothbrush.ui.device.FirmwareUpdateScreen
import com.velsano.toothbrush.ui.device.GoalCenterScreen
import com.velsano.toothbrush.ui.device.GoalEditorScreen
import com.velsano.toothbrush.ui.device.GoalHistoryScreen
import com.velsano.toothbrush.ui.device.GoalRewardPickerScreen
import com.velsano.toothbrush.ui.device.MessageDetailScreen
import com.velsano.toothbrush.ui.device.MessageScreen
import com.velsano.toothbrush.ui.device.MessageViewModel
import com.velsano.toothbrush.ui.device.RewardRecordScreen
import com.velsano.toothbrush.ui.device.SharedDevicesScreen
import com.velsano.toothbrush.ui.device.SharedDevicesViewModel
import com.velsano.toothbrush.ui.device.VoiceSettingsScreen
import com.velsano.toothbrush.ui.home.ArticleDetailScreen
import com.velsano.toothbrush.ui.home.HomeScreen
import com.velsano.toothbrush.ui.login.BindAccountViewModel
import com.velsano.toothbrush.ui.login.BindEmailScreen
import com.velsano.toothbrush.ui.login.BindPhoneScreen
import com.velsano.toothbrush.ui.login.EmailLoginScreen
import com.velsano.toothbrush.ui.login.EmailLoginViewModel
import com.velsano.toothbrush.ui.login.FacebookLoginProfile
import com.velsano.toothbrush.ui.login.FacebookSignInManager
import com.velsano.toothbrush.ui.login.GoogleLoginProfile
import com.velsano.toothbrush.ui.login.GoogleSignInManager
import com.velsano.toothbrush.ui.login.LoginRegion
import com.velsano.toothbrush.ui.login.LoginScreen
import com.velsano.toothbrush.ui.login.OneTapLoginScreen
import com.velsano.toothbrush.ui.login.PhoneLoginViewModel
import com.velsano.toothbrush.ui.login.ResetPasswordScreen
import com.velsano.toothbrush.ui.login.ResetPasswordViewModel
import com.velsano.toothbrush.ui.login.ThirdPartyBindProvider
import com.velsano.toothbrush.ui.login.WeChatAuthScreen
import com.velsano.toothbrush.ui.my.AboutScreen
import com.velsano.toothbrush.ui.my.AccountSettingsScreen
import com.velsano.toothbrush.ui.my.AgreementH5Screen
import com.velsano.toothbrush.ui.my.AgreementH5ViewModel
import com.velsano.toothbrush.ui.my.AppPermissionManagementScreen
import com.velsano.toothbrush.ui.my.ChangePasswordScreen
import com.velsano.toothbrush.ui.my.ChangePasswordViewModel
import com.velsano.toothbrush.ui.my.ChangePhoneScreen
import com.velsano.toothbrush.ui.my.DeleteAccountScreen
import com.velsano.toothbrush.ui.my.DeleteAccountViewModel
import com.velsano.toothbrush.ui.my.EmailBindScreen
import com.velsano.toothbrush.ui.my.EmailBoundScreen
import com.velsano.toothbrush.ui.my.LanguageSelectionScreen
import com.velsano.toothbrush.ui.my.MessageSettingsScreen
import com.velsano.toothbrush.ui.my.MessageSettingsViewModel
import com.velsano.toothbrush.ui.my.MyPageViewModel
import com.velsano.toothbrush.ui.my.PersonalInfoCollectionScreen
import com.velsano.toothbrush.ui.my.PhoneEmailViewModel
import com.velsano.toothbrush.ui.my.PhoneNumberScreen
import com.velsano.toothbrush.ui.my.PrivacyPolicyScreen
import com.velsano.toothbrush.ui.my.RegionSelectionScreen
import com.velsano.toothbrush.ui.my.ThirdPartyAccountsScreen
import com.velsano.toothbrush.ui.my.ThirdPartyInfoSharingScreen
import com.velsano.toothbrush.ui.my.UserAgreementScreen
import com.velsano.toothbrush.ui.my.UserExperienceImprovementScreen
import com.velsano.toothbrush.ui.splash.SplashScreen
import com.velsano.toothbrush.ui.theme.backgroundGray
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shortest allowed gap between two pops on one controller. A second pop 300 ms after the first is
 * rejected; one 600 ms after it goes through.
 */
private const val BACK_NAVIGATION_DEBOUNCE_MS = 500L
/**
 * Holds the time of the last accepted pop for each NavController, on the elapsedRealtime clock.
 * Weak keys let the entry of a discarded controller go away without explicit cleanup. Every read
 * and write synchronizes on this map.
 */
private val lastBackNavigationTimes = WeakHashMap<NavController, Long>()

// Pops the back stack only if there is a previous entry and no other pop happened within the debounce window.
internal fun NavController.popBackStackSafely(): Boolean {
    // elapsedRealtime is monotonic, so the gap below is not affected when the user changes the
    // wall clock.
    val now = SystemClock.elapsedRealtime()
    synchronized(lastBackNavigationTimes) {
        // Returns without recording a time when there is nothing to pop. A refused attempt at the
        // stack root therefore does not open a debounce window that would block a real pop right
        // after it.
        if (previousBackStackEntry == null) return false
        val lastMs = lastBackNavigationTimes[this]
        // Example: last accepted pop at 10000 ms. At now = 10300 the gap is 300, under 500, so the
        // pop is rejected. At now = 10600 the gap is 600, so it is accepted and recorded.
        if (lastMs != null && now - lastMs < BACK_NAVIGATION_DEBOUNCE_MS) return false
        // The time is stored inside the lock and before popping, so a second caller racing in from
        // another thread sees it and is rejected.
        lastBackNavigationTimes[this] = now
    }
    // The pop runs outside the lock, and the caller gets popBackStack's own result.
    return popBackStack()
}

/**
 * Preference file and keys for the logged-in and agreement-accepted flags. AppNavigation,
 * createLoggedInState, createHasAcceptedAgreementState, onLoginSucceeded, onLoggedOut and the
 * agreement handlers write the same names as string literals, so renaming one place means renaming
 * all of them.
 */
private const val AUTH_PREFS_NAME = "auth_state_prefs"
private const val AUTH_KEY_LOGGED_IN = "logged_in"
private const val AUTH_KEY_AGREEMENT_ACCEPTED = "agreement_accepted"
/**
 * Preference file and key for the chosen login region. createSelectedRegionNameState reads them
 * and onRegionSelected writes them, both as literals.
 */
private const val REGION_PREFS_NAME = "region_preferences"
private const val REGION_KEY_SELECTED = "selected_region"

/**
 * Base names of the three destinations that render DeviceRootTabsHost, one for each initial tab:
 * detail, calendar and goal.
 */
private val deviceRootTabRoutes = setOf(
    "device_detail",
    "device_calendar",
    "device_goal"
)

/**
 * Every route of the device area, listed both as bare names and as argument templates.
 * isDeviceInnerRoute tests a concrete route against each of them.
 */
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

// Routes on which a pending push request is held back instead of being navigated to.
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

/**
 * Returns MainlandChina when the stored name is null or names no supported region, so a bad
 * preference value still yields a usable region.
 */
private fun selectedRegionFromName(regionName: String?): LoginRegion {
    return LoginRegion.supported.find { it.name == regionName } ?: LoginRegion.MainlandChina
}

/**
 * An exhaustive when with no else branch. If another LoginRegion entry is added, this stops
 * compiling until that region is given a login route. Example: UnitedStates maps to email_login.
 */
internal fun loginRouteForRegion(region: LoginRegion): String {
    return when (region) {
        LoginRegion.MainlandChina -> "phone_login"
        LoginRegion.UnitedStates -> "email_login"
    }
}

/**
 * Only a Boolean (is the region UnitedStates) and the language tag reach the endpoint lookup.
 * Every other region therefore gets the same endpoints for a given language.
 */
private fun serviceEndpointConfigFor(region: LoginRegion, languageTag: String): ServiceEndpointConfig {
    return ServiceEndpointConfigs.forRegion(region == LoginRegion.UnitedStates, languageTag)
}

// Switches between device root tabs, keeping a single instance and saving/restoring tab state.
internal fun NavController.navigateToDeviceRootTab(route: String) {
    // launchSingleTop reuses the entry already on top instead of stacking a second copy of the
    // same tab route.
    navigate(route) {
        launchSingleTop = true
        restoreState = true
        // Pops back to the device detail template and keeps it (inclusive = false), saving the
        // state of the entries removed. restoreState then brings back a tab route saved by an
        // earlier switch, so switching tabs back and forth does not pile entries above the detail
        // entry.
        popUpTo("device_detail?deviceId={deviceId}&source={source}") {
            inclusive = false
            saveState = true
        }
    }
}

/**
 * Shows the three device root tabs inside a single destination and switches between them with
 * local state rather than navigation. A tab is composed the first time it is selected and then
 * stays in composition behind the selected one, so its scroll position and running effects survive
 * a switch. The selection and the visited mask are both keyed on initialTab and saved, so entering
 * through the calendar route starts with only the calendar bit set.
 */
@Composable
private fun DeviceRootTabsHost(
    initialTab: DeviceRootTab,
    navController: NavController,
    viewModel: DeviceSettingsViewModel,
    deviceViewModel: DeviceViewModel
) {
    // Keyed on initialTab: if the host is recomposed with a different initialTab, the saved
    // selection is dropped and starts again from the new value.
    val selectedTab = rememberSaveable(initialTab) { mutableStateOf(initialTab) }
    // Bit mask of tabs opened so far; a visited tab stays composed while hidden.
    val visitedTabs = rememberSaveable(initialTab) { mutableIntStateOf(1 shl initialTab.ordinal) }

    Box(modifier = Modifier.fillMaxSize()) {
        // The bit for a tab with ordinal n is 1 shl n, so a mask of 0b101 means ordinals 0 and 2
        // have been opened. Bits are only ever added, through deviceRootTabsSelectTab, so once a
        // tab is composed it is never removed from this host.
        if (visitedTabs.intValue and (1 shl DeviceRootTab.DEVICE.ordinal) != 0) {
            PersistentDeviceRootTab(isSelected = selectedTab.value == DeviceRootTab.DEVICE) {
                // Each visited tab installs its own BackHandler, built from the same controller
                // and the same shared states. Back therefore acts on the same selection whichever
                // tab's handler receives the event.
                BackHandler(onBack = DeviceRootTabsBackHandler(navController, selectedTab, visitedTabs))
                DeviceRootTabsDeviceScreen(viewModel, selectedTab, navController, visitedTabs, deviceViewModel)
            }
        }
        if (visitedTabs.intValue and (1 shl DeviceRootTab.CALENDAR.ordinal) != 0) {
            PersistentDeviceRootTab(isSelected = selectedTab.value == DeviceRootTab.CALENDAR) {
                BackHandler(onBack = DeviceRootTabsBackHandler(navController, selectedTab, visitedTabs))
                DeviceRootTabsCalendarScreen(viewModel, selectedTab, navController, visitedTabs)
            }
        }
        if (visitedTabs.intValue and (1 shl DeviceRootTab.GOAL.ordinal) != 0) {
            PersistentDeviceRootTab(isSelected = selectedTab.value == DeviceRootTab.GOAL) {
                BackHandler(onBack = DeviceRootTabsBackHandler(navController, selectedTab, visitedTabs))
                DeviceRootTabsGoalScreen(viewModel, selectedTab, navController, visitedTabs)
            }
        }
    }
}

/**
 * A plain reader for the shared selection. Reading .value during composition subscribes the
 * caller, so the reader recomposes when the tab changes.
 */
private fun deviceRootTabsSelectedTab(selectedTab: MutableState<DeviceRootTab>): DeviceRootTab = selectedTab.value

/**
 * Sets the tab's visited bit before selecting it, so the host composes the tab in the same
 * recomposition that shows it. Example: mask 0b001, selecting ordinal 2 gives 0b101.
 */
private fun deviceRootTabsSelectTab(visitedTabs: MutableIntState, selectedTab: MutableState<DeviceRootTab>, tab: DeviceRootTab) {
    visitedTabs.intValue = visitedTabs.intValue or (1 shl tab.ordinal)
    selectedTab.value = tab
}

/**
 * Back on the calendar or goal tab only returns to the DEVICE tab and keeps the destination on the
 * stack. From DEVICE, Back pops the navigation stack, which popBackStackSafely refuses at the root
 * or inside the debounce window.
 */
internal fun deviceRootTabsHandleBack(
    navController: NavController,
    selectedTab: MutableState<DeviceRootTab>,
    visitedTabs: MutableIntState,
) {
    if (selectedTab.value == DeviceRootTab.DEVICE) {
        navController.popBackStackSafely()
    } else {
        deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.DEVICE)
    }
}

// The device root tab screens: the device detail, calendar and goal center content, with their
// tab switching and navigation actions.

@Composable
private fun DeviceRootTabsDeviceScreen(
    viewModel: DeviceSettingsViewModel,
    selectedTab: MutableState<DeviceRootTab>,
    navController: NavController,
    visitedTabs: MutableIntState,
    deviceViewModel: DeviceViewModel
) {
    // The brush-head action switches to the device tab before opening device settings, so that
    // tab is the one shown when the settings route is popped. isActive is true only while DEVICE
    // is the selected tab.
    DeviceDetailScreen(
        viewModel = viewModel,
        onBrushHeadClick = {
            deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.DEVICE)
            navController.navigate("device_settings")
        },
        onCalendarClick = { deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.CALENDAR) },
        onGoalClick = { deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.GOAL) },
        onDetailSettingsClick = {
            // Device settings are only reachable while the device is online
            if (viewModel.uiState.value.isDeviceOnline) {
                // isDeviceOnline is read from the ViewModel's current state when the user clicks,
                // not from a value captured in composition, so a click right after the device
                // drops offline is ignored.
                navController.navigate("device_settings")
            }
        },
        onOfflineHelpClick = { navController.navigate("device_offline_help") },
        onRefresh = { deviceViewModel.loadDevices(force = true) },
        isActive = deviceRootTabsSelectedTab(selectedTab) == DeviceRootTab.DEVICE
    )
}

/**
 * Calendar tab. Before opening settings, the settings action switches to DEVICE, so popping
 * settings lands on the device tab. The device and goal actions only change the selected tab and
 * never touch the back stack.
 */
@Composable
private fun DeviceRootTabsCalendarScreen(
    viewModel: DeviceSettingsViewModel,
    selectedTab: MutableState<DeviceRootTab>,
    navController: NavController,
    visitedTabs: MutableIntState
) {
    DeviceCalendarScreen(
        viewModel = viewModel,
        onSettingsClick = {
            deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.DEVICE)
            navController.navigate("device_settings")
        },
        onNavigateToDevice = { deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.DEVICE) },
        onNavigateToGoal = { deviceRootTabsSelectTab(visitedTabs, selectedTab, DeviceRootTab.GOAL) }
    )
}

/**
 * Goal tab. Creating a goal first resets the shared goal draft, so the editor does not open with a
 * previous unfinished draft. History and reward records are pushed as separate routes above the
 * tab host, and the tab state underneath stays intact.
 */
@Composable
private fun DeviceRootTabsGoalScreen(
    viewModel: DeviceSettingsViewModel,
    selectedTab: MutableState<DeviceRootTab>,
    navController: NavController,
    visitedTabs: MutableIntState
) {
    GoalCenterScreen(
        viewModel = viewModel,
        onSettingsClick = {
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

/**
 * Keeps a tab composed while hiding it when it is not selected. The selected tab is raised to
 * zIndex 1, unselected tabs skip drawing, and their semantics are cleared so accessibility
 * services do not read hidden content. Every tab, selected or not, gets the same pointer input
 * handler.
 */
@Composable
private fun BoxScope.PersistentDeviceRootTab(
    isSelected: Boolean,
    content: @Composable () -> Unit,
) {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .zIndex(if (isSelected) 1f else 0f)
                .pointerInput(Unit, PersistentDeviceRootTabPointerHandler)
                .drawWithContent {
                    // Skipping drawContent hides the tab but keeps it laid out and composed.
                    // Removing it from composition would lose its state.
                    if (isSelected) drawContent()
                }
                .then(if (isSelected) Modifier else Modifier.clearAndSetSemantics { }),
    ) {
        content()
    }
}

/**
 * Full-screen spinner on the background colour. The detail and goal entries show it while the
 * requested device is not yet the current one.
 */
@Composable
private fun DeviceDetailRestoreLoadingScreen() {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(backgroundGray),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = Color.Black)
    }
}

/**
 * Maps each push destination to routes. Every navigate here uses launchSingleTop, so a push for
 * the screen already on top does not stack a duplicate. Home also restores saved state.
 */
private fun NavController.navigateFromPush(destination: PushDestination) {
    when (destination) {
        PushDestination.Home -> {
            navigate("home") {
                launchSingleTop = true
                restoreState = true
            }
        }
        PushDestination.Messages -> {
            navigate("messages") { launchSingleTop = true }
        }
        is PushDestination.MessageDetail -> {
            // The message list is pushed first, so Back from the pushed detail returns to the list
            // rather than to the screen the user was on when the push arrived.
            navigate("messages") { launchSingleTop = true }
            navigate(Routes.messageDetail(destination.messageId, destination.invitationId)) {
                launchSingleTop = true
            }
        }
        PushDestination.MessageSettings -> {
            navigate("message_settings") { launchSingleTop = true }
        }
        PushDestination.SharedDevices -> {
            navigate("shared_devices") { launchSingleTop = true }
        }
        is PushDestination.DeviceDetail -> {
            // Without a device id the bare route is used. The detail template's arguments are
            // nullable with null defaults, so the bare name still matches that destination.
            val route = destination.deviceId?.let(Routes::deviceDetail) ?: "device_detail"
            navigate(route) { launchSingleTop = true }
        }
        is PushDestination.DeviceGoal -> {
            navigate(Routes.deviceGoal(destination.deviceId)) { launchSingleTop = true }
        }
    }
}

/**
 * True for an exact match, or when the part before '?' equals route. Example:
 * "device_goal?deviceId=7".isRoute("device_goal") is true. A null receiver gives false, because
 * route is non-null and the safe call yields null.
 */
internal fun String?.isRoute(route: String): Boolean =
    this == route || this?.substringBefore("?") == route

/**
 * isRoute strips the query part, so a concrete route such as
 * "device_detail?deviceId=1&source=owned" matches through the bare "device_detail" entry, not
 * through its template.
 */
internal fun String.isDeviceInnerRoute(): Boolean =
    deviceInnerRoutes.any { route -> isRoute(route) }

/**
 * Navigates to a pending push request only when the user has accepted the agreement, is logged in,
 * the NavHost has a current route, and that route is not splash or a login or binding screen. A
 * change to any of the four keys restarts the check, so a request held back on a login screen is
 * delivered once the route becomes home. onHandled runs only after onNavigate, so a request that
 * was held back stays pending.
 */
@Composable
fun HandlePendingPushNavigation(
    pendingRequest: PushNavigationRequest?,
    isLoggedIn: Boolean,
    hasAcceptedAgreement: Boolean,
    currentRoute: String?,
    onNavigate: (PushDestination) -> Unit,
    onHandled: (PushNavigationRequest) -> Unit,
) {
    LaunchedEffect(pendingRequest, isLoggedIn, hasAcceptedAgreement, currentRoute) {
        val request = pendingRequest ?: return@LaunchedEffect
        // currentRoute is null until the graph has a destination. Returning here leaves the
        // request pending for a later run of the effect.
        if (!hasAcceptedAgreement || !isLoggedIn || currentRoute == null) return@LaunchedEffect
        // Compared as an exact string, which is enough because none of the blocked routes takes
        // arguments.
        if (currentRoute in pushNavigationBlockedRoutes) return@LaunchedEffect

        onNavigate(request.destination)
        onHandled(request)
    }
}

// Root navigation: remembers the sign-in, push and ViewModel state, creates each ViewModel
// through its factory, starts the app-wide effects and hosts the graph from the splash route.
@Composable
fun AppNavigation() {
    // A fixed true. It feeds showEmailEntry on the login screens and showDomesticHiddenEntries in
    // the profile graph.
    val showDomesticHiddenEntries = true
    val navController = rememberNavController()
    // Observed as State, so the route passed to HandlePendingPushNavigation recomposes this
    // function whenever the destination changes.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Opens the same file that AUTH_PREFS_NAME names. It is remembered per Context, so the lookup
    // is not repeated on every recomposition.
    val authPrefs = remember(context) {
        context.getSharedPreferences("auth_state_prefs", Context.MODE_PRIVATE)
    }
    val regionPrefs = remember(context) {
        context.getSharedPreferences("region_preferences", Context.MODE_PRIVATE)
    }
    val languagePreferenceStore = remember(context) {
        LanguagePreferenceStore(context.applicationContext)
    }
    // A MutableState holding a String can be saved, so rememberSaveable brings the chosen tag back
    // after a configuration change or process recreation without reading the store again.
    val selectedLanguageTagState = rememberSaveable {
        createSelectedLanguageTagState(languagePreferenceStore)
    }
    // Created after the language state because a region that was never stored falls back to one
    // derived from the language tag.
    val selectedRegionNameState = rememberSaveable {
        createSelectedRegionNameState(regionPrefs, selectedLanguageTagState)
    }
    // A lambda instead of a value. Code built earlier, such as the endpoint setup in
    // onLanguageTagChanged, reads the region when it runs and so sees later selections.
    val selectedRegionProvider = remember(selectedRegionNameState) {
        { selectedRegion(selectedRegionNameState) }
    }
    // Runs on every recomposition of AppNavigation, so the localizer always matches the saved
    // state, including right after state is restored.
    AppLocalizer.setLanguageTag(selectedLanguageTagState.value)
    val pushService = remember(context) {
        PushService(
            PushPreferenceStore(context.applicationContext),
            createPushGateway(context.applicationContext),
            languagePreferenceStore,
        )
    }
    // Remembered on the store and the push service only. The states it captures are themselves
    // remembered instances, so the lambda keeps writing to the states that are in use.
    val handleLanguageSelected = remember(languagePreferenceStore, pushService) {
        { language: String ->
            onLanguageTagChanged(
                selectedLanguageTagState = selectedLanguageTagState,
                languagePreferenceStore = languagePreferenceStore,
                selectedRegionProvider = selectedRegionProvider,
                pushService = pushService,
                languageTag = language,
            )
        }
    }
    // Remembered on regionPrefs only. Through onRegionSelected it updates the state, the
    // preference and the ApiClient endpoint in one call.
    val handleRegionSelected = remember(regionPrefs) {
        { region: LoginRegion ->
            onRegionSelected(
                selectedRegionNameState = selectedRegionNameState,
                regionPrefs = regionPrefs,
                selectedLanguageTagState = selectedLanguageTagState,
                region = region,
            )
        }
    }
    // Both flags start from SharedPreferences. From then on onLoginSucceeded, onLoggedOut and the
    // agreement handlers write the preference and the state together to keep them in step.
    val isLoggedInState = rememberSaveable { createLoggedInState(authPrefs) }
    val hasAcceptedAgreementState = rememberSaveable { createHasAcceptedAgreementState(authPrefs) }
    // Recomputed on every recomposition. Logged-in users go straight to home; others go to the
    // login route of the selected region, for example UnitedStates to email_login.
    val postSplashRoute = if (isLoggedInState.value) "home" else loginRouteForRegion(selectedRegionProvider())
    val markLoggedIn: () -> Unit = {
        onLoginSucceeded(authPrefs = authPrefs, isLoggedInState = isLoggedInState)
    }

    val markLoggedOut: () -> Unit = {
        onLoggedOut(authPrefs = authPrefs, isLoggedInState = isLoggedInState)
    }
    // ApiClient.init runs once per Context, inside this remember. The userNotify, agreement and
    // device repositories below read ApiClient APIs and are remembered after it, so the first
    // composition initializes the client before they are built. Moving them above this block would
    // break that order.
    val authRepository = remember(context) {
        val tokenManager = TokenManager(context.applicationContext)
        // Reads the FLAG_DEBUGGABLE bit of the installed application's flags, so the value comes
        // from the installed package itself.
        val isDebugBuild = (context.applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        ApiClient.init(
            tokenManager,
            isDebugBuild,
            serviceEndpointConfigFor(selectedRegionProvider(), selectedLanguageTagState.value),
        )
        AuthRepository(ApiClient.authApi, tokenManager)
    }
    val googleSignInManager = remember(context, authRepository) {
        GoogleSignInManager(
            context.applicationContext,
            authRepository,
        )
    }
    val facebookSignInManager = remember(authRepository) {
        FacebookSignInManager(authRepository)
    }
    // viewModel() resolves against the ViewModelStoreOwner in scope here, outside the NavHost.
    // These instances are therefore shared by every route they are passed to and outlive each
    // destination. A factory runs only when that store has no instance of the class yet.
    val phoneLoginViewModel: PhoneLoginViewModel = viewModel(
        factory = singleViewModelFactory { PhoneLoginViewModel(authRepository) },
    )
    val emailLoginViewModel: EmailLoginViewModel = viewModel(
        factory = singleViewModelFactory { EmailLoginViewModel(authRepository) },
    )
    val resetPasswordViewModel: ResetPasswordViewModel = viewModel(
        factory = singleViewModelFactory { ResetPasswordViewModel(authRepository) },
    )
    val bindAccountViewModel: BindAccountViewModel = viewModel(
        factory = singleViewModelFactory { BindAccountViewModel(authRepository) },
    )
    val myPageViewModel: MyPageViewModel = viewModel(
        factory = singleViewModelFactory { MyPageViewModel(authRepository) },
    )
    val changePasswordViewModel: ChangePasswordViewModel = viewModel(
        factory = singleViewModelFactory { ChangePasswordViewModel(authRepository) },
    )
    val deleteAccountViewModel: DeleteAccountViewModel = viewModel(
        factory = singleViewModelFactory { DeleteAccountViewModel(authRepository) },
    )
    val phoneEmailViewModel: PhoneEmailViewModel = viewModel(
        factory = singleViewModelFactory { PhoneEmailViewModel(authRepository) },
    )
    // Remembered after authRepository, whose remember block initializes ApiClient before
    // userNotifyApi is read here.
    val userNotifyRepository = remember(context) {
        UserNotifyRepository(ApiClient.userNotifyApi)
    }
    val messageSettingsViewModel: MessageSettingsViewModel = viewModel(
        factory = singleViewModelFactory { MessageSettingsViewModel(userNotifyRepository) },
    )

    // Guards the launch-time permission prompt. It is saved state, so it also survives a
    // configuration change, and the prompt runs at most once even though the effect below restarts
    // whenever the login flag changes.
    val notificationPermissionRequestedState = rememberSaveable {
        mutableStateOf(false)
    }
    val showNotificationPermissionDialogState = rememberSaveable {
        createShowNotificationPermissionDialogState()
    }

    // Loads the current profile and registers the user with push once the profile returns a
    // non-blank id. It is used at launch and after each successful login.
    val loadCurrentUserProfileAndBindPush: () -> Unit = remember(myPageViewModel, pushService) {
        { loadUserProfileAndNotifyPush(myPageViewModel, pushService) }
    }
    val agreementRepository = remember(context) {
        AgreementRepository(ApiClient.agreementApi)
    }
    val agreementH5ViewModel: AgreementH5ViewModel = viewModel(
        factory = singleViewModelFactory { AgreementH5ViewModel(agreementRepository) },
    )
    // The dialog flag for the latest-agreement check. It is set by the check, read by the privacy
    // policy route, and cleared by dismissal or acceptance.
    val showLatestAgreementConsentDialogState = rememberSaveable {
        createShowLatestAgreementConsentDialogState()
    }
    // True while a latest-agreement check is running. checkLatestAgreement refuses to start a
    // second check until its finally block clears it.
    val isCheckingLatestAgreementConsentState = rememberSaveable {
        createIsCheckingLatestAgreementConsentState()
    }
    val deviceRepository = remember(context) {
        DeviceRepository(ApiClient.deviceApi)
    }
    val deviceViewModel: DeviceViewModel = viewModel(
        factory = singleViewModelFactory { DeviceViewModel(deviceRepository) },
    )
    // AddDeviceViewModel gets a page-fetch function instead of the repository; see
    // createAddDeviceViewModel.
    val addDeviceViewModel: AddDeviceViewModel = viewModel(
        factory = singleViewModelFactory { createAddDeviceViewModel(deviceRepository) },
    )
    val wifiHelper = remember(context) {
        WifiHelper(context.applicationContext)
    }
    // The endpoint config is passed as a function reference, so provisioning reads ApiClient's
    // current config when it needs it and follows later region or language changes.
    val provisioningRepository = remember(context, wifiHelper) {
        ProvisioningRepository(
            ApiClient.deviceApi,
            wifiHelper,
            endpointConfigProvider = ApiClient::currentEndpointConfig,
        )
    }
    val addDeviceProvisionViewModel: AddDeviceProvisionViewModel = viewModel(
        factory = singleViewModelFactory {
            AddDeviceProvisionViewModel(provisioningRepository, authRepository, wifiHelper)
        },
    )
    val messageViewModel: MessageViewModel = viewModel(
        factory = singleViewModelFactory { MessageViewModel(authRepository, deviceRepository) },
    )
    val deviceSettingsViewModel: DeviceSettingsViewModel = viewModel(
        factory = singleViewModelFactory { DeviceSettingsViewModel(deviceRepository) },
    )
    val sharedDevicesViewModel: SharedDevicesViewModel = viewModel(
        factory = singleViewModelFactory { SharedDevicesViewModel(deviceRepository) },
    )
    // pendingRequest is a StateFlow, which is why collectAsState needs no initial value. A request
    // posted before this composable existed is still read on the first composition.
    val pendingPushRequest by PushNavigationManager.pendingRequest.collectAsState()
    // Not remembered, so each recomposition creates a new lambda. The DisposableEffect keyed on it
    // therefore disposes and registers the session-expired handler again whenever AppNavigation
    // recomposes.
    val handleLogout: (Boolean) -> Unit = { clearAccountOnly ->
        handleLogout(
            markLoggedOut = markLoggedOut,
            appScope = scope,
            facebookSignInManager = facebookSignInManager,
            pushService = pushService,
            myPageViewModel = myPageViewModel,
            deviceViewModel = deviceViewModel,
            messageViewModel = messageViewModel,
            sharedDevicesViewModel = sharedDevicesViewModel,
            changePasswordViewModel = changePasswordViewModel,
            phoneLoginViewModel = phoneLoginViewModel,
            emailLoginViewModel = emailLoginViewModel,
            resetPasswordViewModel = resetPasswordViewModel,
            bindAccountViewModel = bindAccountViewModel,
            phoneEmailViewModel = phoneEmailViewModel,
            deleteAccountViewModel = deleteAccountViewModel,
            navController = navController,
            googleSignInManager = googleSignInManager,
            clearAccountOnly = clearAccountOnly,
        )
    }

    // Declining the latest agreement clears the accepted flag and then performs a normal logout
    // (clearAccountOnly = false).
    val handleAgreementRevoked: () -> Unit = {
        onLatestAgreementDeclined(authPrefs, handleLogout, hasAcceptedAgreementState)
    }
    // Accepting records the agreement, closes the consent dialog and returns to home; see
    // onLatestAgreementAccepted.
    val handleLatestAgreementConsented: () -> Unit = {
        onLatestAgreementAccepted(
            authPrefs,
            navController,
            hasAcceptedAgreementState,
            showLatestAgreementConsentDialogState,
        )
    }
    // Bound to the app-wide scope and states, so it can be started from the lifecycle observer as
    // well as from home's launch effect.
    val checkLatestAgreementConsent: () -> Unit = {
        checkLatestAgreement(
            appScope = scope,
            isLoggedInState = isLoggedInState,
            isCheckingLatestAgreementConsentState = isCheckingLatestAgreementConsentState,
            agreementRepository = agreementRepository,
            authPrefs = authPrefs,
            navController = navController,
            hasAcceptedAgreementState = hasAcceptedAgreementState,
            showLatestAgreementConsentDialogState = showLatestAgreementConsentDialogState,
        )
    }
    // Installs the session-expired callback on ApiClient. The returned DisposableEffectResult is
    // disposed when the key changes or when AppNavigation leaves composition.
    DisposableEffect(handleLogout) { handleLogoutEffect(handleLogout, this) }
    // Runs once for the lifetime of this composition. It loads the profile and binds push only
    // when the repository already holds a session, and refreshes message settings in either case.
    LaunchedEffect(Unit) {
        if (authRepository.isLoggedIn()) {
            loadCurrentUserProfileAndBindPush()
        }
        messageSettingsViewModel.refresh()
    }

    // Route, login and agreement are all read from observed state, so the pending request is
    // checked again whenever any of them changes.
    HandlePendingPushNavigation(
        pendingRequest = pendingPushRequest,
        isLoggedIn = isLoggedInState.value,
        hasAcceptedAgreement = hasAcceptedAgreementState.value,
        currentRoute = navBackStackEntry?.destination?.route,
        onNavigate = { destination -> navController.navigateFromPush(destination) },
        onHandled = PushNavigationManager::markHandled,
    )
    // Collects transparent push messages for as long as AppNavigation is composed. It is keyed on
    // the controller and the device settings ViewModel, so a new instance of either restarts
    // collection with it.
    LaunchedEffect(navController, deviceSettingsViewModel) {
        PushTransparentMessageManager.messages.collect(
            DeviceTransparentMessageCollector(navController, deviceSettingsViewModel),
        )
    }
    // Keyed on the lifecycle owner only; registerLifecycleEffect explains which values the
    // observer captures.
    DisposableEffect(lifecycleOwner) {
        registerLifecycleEffect(
            lifecycleOwner = lifecycleOwner,
            pushService = pushService,
            messageSettingsViewModel = messageSettingsViewModel,
            navController = navController,
            checkLatestAgreementConsent = checkLatestAgreementConsent,
            showNotificationPermissionDialog = showNotificationPermissionDialogState,
            effectScope = this,
        )
    }

    // Remembered on the push service and settings ViewModel. The dialog state it writes is itself
    // a remembered instance, so the lambda stays valid across recompositions.
    val requestNotificationPermissionIfNeeded: () -> Unit = remember(
        pushService,
        messageSettingsViewModel,
    ) {
        {
            requestNotificationPermission(
                pushService = pushService,
                messageSettingsViewModel = messageSettingsViewModel,
                showNotificationPermissionDialog = showNotificationPermissionDialogState,
            )
        }
    }
    // Asked once per launch, after login: the dialog on home appears when push is configured but
    // notifications are not yet permitted.
    LaunchedEffect(isLoggedInState.value) {
        // After logout and a new login in the same instance this flag is still true, because
        // nothing resets it, so the prompt is not repeated for the new account.
        if (isLoggedInState.value && !notificationPermissionRequestedState.value) {
            notificationPermissionRequestedState.value = true
            requestNotificationPermissionIfNeeded()
        }
    }

    // Rebuilt on each recomposition and handed to NavHost as its builder. It only registers
    // routes, wiring every destination to the shared instances created above.
    val navGraph: (NavGraphBuilder) -> Unit = { builder ->
        appNavGraph(
            navHost = builder,
            navController = navController,
            authRepository = authRepository,
            googleSignInManager = googleSignInManager,
            facebookSignInManager = facebookSignInManager,
            phoneLoginViewModel = phoneLoginViewModel,
            emailLoginViewModel = emailLoginViewModel,
            resetPasswordViewModel = resetPasswordViewModel,
            bindAccountViewModel = bindAccountViewModel,
            myPageViewModel = myPageViewModel,
            pushService = pushService,
            requestNotificationPermissionIfNeeded = requestNotificationPermissionIfNeeded,
            loadCurrentUserProfileAndBindPush = loadCurrentUserProfileAndBindPush,
            markLoggedIn = markLoggedIn,
            showDomesticHiddenEntries = showDomesticHiddenEntries,
            selectedRegionProvider = selectedRegionProvider,
            handleRegionSelected = handleRegionSelected,
            addDeviceViewModel = addDeviceViewModel,
            addDeviceProvisionViewModel = addDeviceProvisionViewModel,
            messageViewModel = messageViewModel,
            deviceSettingsViewModel = deviceSettingsViewModel,
            sharedDevicesViewModel = sharedDevicesViewModel,
            deviceViewModel = deviceViewModel,
            agreementH5ViewModel = agreementH5ViewModel,
            changePasswordViewModel = changePasswordViewModel,
            deleteAccountViewModel = deleteAccountViewModel,
            phoneEmailViewModel = phoneEmailViewModel,
            messageSettingsViewModel = messageSettingsViewModel,
            handleLanguageSelected = handleLanguageSelected,
            handleAgreementRevoked = handleAgreementRevoked,
            handleLatestAgreementConsented = handleLatestAgreementConsented,
            handleLogout = handleLogout,
            postSplashRoute = postSplashRoute,
            context = context,
            authPrefs = authPrefs,
            hasAcceptedAgreement = hasAcceptedAgreementState,
            checkLatestAgreementConsent = checkLatestAgreementConsent,
            showNotificationPermissionDialog = showNotificationPermissionDialogState,
            selectedLanguageTagState = selectedLanguageTagState,
            showLatestAgreementConsentDialog = showLatestAgreementConsentDialogState,
        )
    }

    // The graph starts at splash. Splash then either shows the agreement dialog or navigates to
    // postSplashRoute.
    NavHost(
        navController = navController,
        startDestination = "splash",
        builder = navGraph,
    )
}

// Logs the user out (without an explicit user action) when the API reports an expired session.
@Suppress("UNUSED_PARAMETER")
private fun handleLogoutEffect(
    handleLogout: (Boolean) -> Unit,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Passes false, so an expired session goes through the normal logout path and not the
    // account-only one.
    ApiClient.setSessionExpiredHandler {
        handleLogout(false)
    }
    return SessionExpiredHandlerDisposable()
}

/**
 * Adds an observer that acts on ON_RESUME and returns a disposable built from the same owner and
 * observer. Each resume may hide the permission dialog, refreshes message settings, and, only when
 * home is on top, checks the latest agreement again. Returning from system settings or from an
 * opened page therefore re-evaluates both.
 */
@Suppress("UNUSED_PARAMETER")
private fun registerLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    pushService: PushService,
    messageSettingsViewModel: MessageSettingsViewModel,
    navController: NavHostController,
    checkLatestAgreementConsent: () -> Unit,
    showNotificationPermissionDialog: MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Only the owner key restarts the effect; the other values are not keys, so the observer keeps
    // the instances it captured when it was added.
    val observer =
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Read fresh on every resume because the user may have changed notification
                // permission in system settings while the app was in the background.
                val pushState = pushService.getState()
                // On resume this can only hide the permission dialog, once permission has been
                // granted; showing it is left to requestNotificationPermission.
                if (pushState.pushConfigured && pushState.notificationsPermissionGranted) {
                    setShowNotificationPermissionDialog(showNotificationPermissionDialog, false)
                }
                // Refreshed on every resume, whatever route is on top.
                messageSettingsViewModel.refresh()
                // isRoute also accepts home with a query. On any other route the agreement check
                // waits for a later resume on home or for home's own launch effect.
                if (navController.currentBackStackEntry?.destination?.route.isRoute("home")) {
                    checkLatestAgreementConsent()
                }
            }
        }
    // Adding an observer to a lifecycle that is already resumed replays the events up to the
    // current state, including ON_RESUME, so the first resume handling runs right away.
    lifecycleOwner.lifecycle.addObserver(observer)
    return LifecycleObserverDisposable(lifecycleOwner, observer)
}

/**
 * Sets the dialog flag from the current push state and refreshes message settings. Example:
 * configured and not granted gives true. Granted, or not configured, gives false, so this call can
 * also close a dialog left open earlier.
 */
private fun requestNotificationPermission(
    pushService: PushService,
    messageSettingsViewModel: MessageSettingsViewModel,
    showNotificationPermissionDialog: MutableState<Boolean>
) {
    val pushState = pushService.getState()
    // Only prompt when push is configured but notifications are not yet permitted.
    setShowNotificationPermissionDialog(
        showNotificationPermissionDialog,
        pushState.pushConfigured &&
            pushState.notificationsPermissionGranted.not()
    )
    messageSettingsViewModel.refresh()
}

/**
 * Registers every destination on the builder: splash and home directly, and the login, device and
 * profile groups through their builder functions. It holds no state of its own. Parameters pass
 * through unchanged, except that the language and consent-dialog states become a provider, a
 * reader and a dismiss lambda for the profile graph.
 */
private fun appNavGraph(
    navHost: NavGraphBuilder,
    navController: NavHostController,
    authRepository: AuthRepository,
    googleSignInManager: GoogleSignInManager,
    facebookSignInManager: FacebookSignInManager,
    phoneLoginViewModel: PhoneLoginViewModel,
    emailLoginViewModel: EmailLoginViewModel,
    resetPasswordViewModel: ResetPasswordViewModel,
    bindAccountViewModel: BindAccountViewModel,
    myPageViewModel: MyPageViewModel,
    pushService: PushService,
    requestNotificationPermissionIfNeeded: () -> Unit,
    loadCurrentUserProfileAndBindPush: () -> Unit,
    markLoggedIn: () -> Unit,
    showDomesticHiddenEntries: Boolean,
    selectedRegionProvider: () -> LoginRegion,
    handleRegionSelected: (LoginRegion) -> Unit,
    addDeviceViewModel: AddDeviceViewModel,
    addDeviceProvisionViewModel: AddDeviceProvisionViewModel,
    messageViewModel: MessageViewModel,
    deviceSettingsViewModel: DeviceSettingsViewModel,
    sharedDevicesViewModel: SharedDevicesViewModel,
    deviceViewModel: DeviceViewModel,
    agreementH5ViewModel: AgreementH5ViewModel,
    changePasswordViewModel: ChangePasswordViewModel,
    deleteAccountViewModel: DeleteAccountViewModel,
    phoneEmailViewModel: PhoneEmailViewModel,
    messageSettingsViewModel: MessageSettingsViewModel,
    handleLanguageSelected: (String) -> Unit,
    handleAgreementRevoked: () -> Unit,
    handleLatestAgreementConsented: () -> Unit,
    handleLogout: (Boolean) -> Unit,
    postSplashRoute: String,
    context: Context,
    authPrefs: SharedPreferences,
    hasAcceptedAgreement: MutableState<Boolean>,
    checkLatestAgreementConsent: () -> Unit,
    showNotificationPermissionDialog: MutableState<Boolean>,
    selectedLanguageTagState: MutableState<String>,
    showLatestAgreementConsentDialog: MutableState<Boolean>
) {
    navHost.composable(
        "splash"
    ) { backStackEntry ->
        splashContent(
            navController = navController,
            postSplashRoute = postSplashRoute,
            context = context,
            authPrefs = authPrefs,
            hasAcceptedAgreement = hasAcceptedAgreement,
            scope = this,
            backStackEntry = backStackEntry
        )
    }
    // The login group gets markLoggedIn as its onLoginStateSaved and the fixed entry flag as
    // showEmailEntry.
    navHost.loginGraph(
        navController = navController,
        authRepository = authRepository,
        googleSignInManager = googleSignInManager,
        facebookSignInManager = facebookSignInManager,
        phoneLoginViewModel = phoneLoginViewModel,
        emailLoginViewModel = emailLoginViewModel,
        resetPasswordViewModel = resetPasswordViewModel,
        bindAccountViewModel = bindAccountViewModel,
        myPageViewModel = myPageViewModel,
        pushService = pushService,
        requestNotificationPermissionIfNeeded = requestNotificationPermissionIfNeeded,
        loadCurrentUserProfileAndBindPush = loadCurrentUserProfileAndBindPush,
        onLoginStateSaved = markLoggedIn,
        showEmailEntry = showDomesticHiddenEntries,
        selectedRegionProvider = selectedRegionProvider,
        onRegionSelected = handleRegionSelected
    )
    // Home shares the message, profile, device and settings ViewModels with the rest of the graph,
    // and also gets the logout handler and the dialog flag.
    navHost.composable(
        "home"
    ) { backStackEntry ->
        mainRouteContent(
            messageViewModel = messageViewModel,
            checkLatestAgreementConsent = checkLatestAgreementConsent,
            myPageViewModel = myPageViewModel,
            deviceViewModel = deviceViewModel,
            navController = navController,
            deviceSettingsViewModel = deviceSettingsViewModel,
            handleLogout = handleLogout,
            showNotificationPermissionDialog = showNotificationPermissionDialog,
            context = context,
            it = backStackEntry
        )
    }
    // The title travels as a path segment. onArticleClick encodes it before navigating, and
    // ArticleDetailContent decodes it again.
    navHost.composable(
        "article_detail/{articleTitle}"
    ) { backStackEntry ->
        ArticleDetailContent(
            navController = navController,
            backStackEntry = backStackEntry
        )
    }
    // The device group gets the add-device and provisioning ViewModels and the same message,
    // settings, shared-device, device and agreement instances the profile graph uses.
    navHost.deviceGraph(
        navController = navController,
        addDeviceViewModel = addDeviceViewModel,
        addDeviceProvisionViewModel = addDeviceProvisionViewModel,
        authRepository = authRepository,
        messageViewModel = messageViewModel,
        deviceSettingsViewModel = deviceSettingsViewModel,
        sharedDevicesViewModel = sharedDevicesViewModel,
        deviceViewModel = deviceViewModel,
        agreementH5ViewModel = agreementH5ViewModel
    )
    // The language and consent states are wrapped in lambdas, so profile destinations read the
    // current value when they compose rather than the value at the time the graph was built.
    navHost.myProfileGraph(
        navController = navController,
        myPageViewModel = myPageViewModel,
        changePasswordViewModel = changePasswordViewModel,
        deleteAccountViewModel = deleteAccountViewModel,
        phoneEmailViewModel = phoneEmailViewModel,
        agreementH5ViewModel = agreementH5ViewModel,
        phoneLoginViewModel = phoneLoginViewModel,
        emailLoginViewModel = emailLoginViewModel,
        resetPasswordViewModel = resetPasswordViewModel,
        bindAccountViewModel = bindAccountViewModel,
        deviceViewModel = deviceViewModel,
        messageSettingsViewModel = messageSettingsViewModel,
        messageViewModel = messageViewModel,
        sharedDevicesViewModel = sharedDevicesViewModel,
        pushService = pushService,
        selectedLanguageTagProvider = { selectedLanguageTag(selectedLanguageTagState) },
        onLanguageSelected = handleLanguageSelected,
        selectedRegionProvider = selectedRegionProvider,
        onRegionSelected = handleRegionSelected,
        isLoggedIn = AuthLoggedInCheck(authRepository),
        onAgreementRevoked = handleAgreementRevoked,
        showLatestAgreementConsentDialog = { showLatestAgreementConsentDialog.value },
        onLatestAgreementConsentDialogShown = {
            dismissLatestAgreementConsentDialog(showLatestAgreementConsentDialog)
        },
        onLatestAgreementConsented = handleLatestAgreementConsented,
        onLogoutRequested = handleLogout,
        showDomesticHiddenEntries = showDomesticHiddenEntries
    )
}

/**
 * Splash destination. postSplashRoute is a remember key of both continue callbacks, so if the
 * login state changes before splash moves on, the callbacks are rebuilt with the new target. Both
 * continue paths pop splash inclusively, so later Back presses never return to it.
 */
@Composable
private fun splashContent(
    navController: NavHostController,
    postSplashRoute: String,
    context: Context,
    authPrefs: SharedPreferences,
    hasAcceptedAgreement: MutableState<Boolean>,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // The overlay stays up until the agreement has been accepted, which onAgree records in both
    // prefs and state.
    SplashScreen(
        showAgreementDialog = !hasAcceptedAgreement.value,
        onNavigateNext = remember(navController, postSplashRoute) {
            {
                navController.navigate(postSplashRoute) {
                    popUpTo("splash") { inclusive = true }
                    launchSingleTop = true
                }
            }
        },
        onCancel = remember(context) {
            { (context as? Activity)?.finish() }
        },
        onAgree = remember(authPrefs, hasAcceptedAgreement, navController, postSplashRoute) {
            {
                // The flag is persisted first and then copied into state. The state change turns
                // off showAgreementDialog on the next recomposition and lets held push requests
                // through, since HandlePendingPushNavigation requires the flag.
                authPrefs.edit().putBoolean("agreement_accepted", true).apply()
                setHasAcceptedAgreement(hasAcceptedAgreement, true)
                navController.navigate(postSplashRoute) {
                    popUpTo("splash") { inclusive = true }
                    launchSingleTop = true
                }
            }
        },
        onUserAgreementClick = remember(navController) {
            {
                // Opened on top of splash without accepting anything. On return
                // hasAcceptedAgreement is unchanged, so showAgreementDialog is still true.
                navController.navigate("user_agreement")
            }
        },
        onPrivacyPolicyClick = remember(navController) {
            {
                navController.navigate("privacy_policy")
            }
        }
    )
}

// Home route content: the home screen with its navigation actions, plus the
// notification permission dialog while it is requested.
@Composable
private fun AnimatedContentScope.mainRouteContent(
    messageViewModel: MessageViewModel,
    checkLatestAgreementConsent: () -> Unit,
    myPageViewModel: MyPageViewModel,
    deviceViewModel: DeviceViewModel,
    navController: NavHostController,
    deviceSettingsViewModel: DeviceSettingsViewModel,
    handleLogout: (Boolean) -> Unit,
    showNotificationPermissionDialog: MutableState<Boolean>,
    context: Context,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry,
) {
    // Not lifecycle-aware: the unread badge keeps updating while home is composed, even in the
    // background.
    val messageUiState by messageViewModel.uiState.collectAsState()
    // Runs each time home enters composition, including when the user comes back to it from
    // another route, because a destination leaves composition while it is covered.
    LaunchedEffect(Unit) {
        loadMessagesAndCheckConsent(messageViewModel, checkLatestAgreementConsent)
    }
    HomeScreen(
        viewModel = myPageViewModel,
        deviceViewModel = deviceViewModel,
        hasUnreadNotifications = messageUiState.hasUnreadMessages,
        onNavigateToAccountSettings = { navController.navigate("account_settings") },
        onNavigateToDeviceSharing = { navController.navigate("shared_devices") },
        onNavigateToVoiceControl = { navController.navigate("voice_settings") },
        onRegionClick = { navController.navigate("region_selection") },
        onLanguageClick = { navController.navigate("language_selection") },
        onAboutClick = { navController.navigate("about_app") },
        onAddDevice = { navController.navigate("add_device_qr") },
        onMessagesClick = {
            navController.navigate("messages")
        },
        onDeviceClick = { device ->
            deviceSettingsViewModel.loadDevice(device, refreshOnLoad = false)
            navController.navigate(Routes.deviceDetail(device.id))
        },
        onDeviceShare = { device ->
            deviceSettingsViewModel.loadDevice(device)
            navController.navigate("device_sharing")
        },
        onArticleClick = { articleTitle ->
            navController.navigate("article_detail/${Uri.encode(articleTitle)}")
        },
        onLogout = {
            handleLogout(false)
        },
    )

    // The dialog stays up only while this shared flag is true. Dismissing it clears the flag; the
    // settings button hands the same flag to dismissNotificationPermissionDialogAndOpenSettings.
    if (showNotificationPermissionDialog.value) {
        AlertDialog(
            onDismissRequest = { showNotificationPermissionDialog.value = false },
            confirmButton = {
                TextButton(onClick = { dismissNotificationPermissionDialogAndOpenSettings(context, showNotificationPermissionDialog) }) {
                    Text(stringResource(R.string.notification_permission_settings))
                }
            },
            dismissButton = {
                NotificationPermissionDismissButton(showNotificationPermissionDialog)
            },
            title = { Text(stringResource(R.string.notification_permission_title)) },
            text = { Text(stringResource(R.string.notification_permission_message)) },
        )
    }
}

/**
 * Clears the flag before opening system settings, so the dialog is gone when the user returns. The
 * resume observer never sets it back to true, so coming back does not reopen it.
 */
fun dismissNotificationPermissionDialogAndOpenSettings(
    context: Context,
    showNotificationPermissionDialog: MutableState<Boolean>,
) {
    showNotificationPermissionDialog.value = false
    context.openAppNotificationSettings()
}

/**
 * Dismiss button. Its click lambda is remembered for each state instance, so recompositions keep
 * the same lambda.
 */
@Composable
fun NotificationPermissionDismissButton(showNotificationPermissionDialog: MutableState<Boolean>) {
    val dismissDialog = remember(showNotificationPermissionDialog) {
        { showNotificationPermissionDialog.value = false }
    }
    TextButton(onClick = dismissDialog) { Text("取消") }
}

/**
 * Article destination: decodes its title argument and closes through the debounced pop.
 */
@Composable
fun ArticleDetailContent(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // A missing argument becomes an empty string, and decoding "" gives "", so the screen gets an
    // empty title instead of the read failing.
    val articleTitle = Uri.decode(backStackEntry.arguments?.getString("articleTitle") ?: "")
    val onBack = remember<() -> Unit>(navController) {
        { navController.popBackStackSafely() }
    }
    ArticleDetailScreen(articleTitle, onBack)
}

fun selectedLanguageTag(selectedLanguageTagState: MutableState<String>): String =
    selectedLanguageTagState.value

/**
 * Only closes the dialog. The accepted flag and the stored preference are not touched.
 */
fun dismissLatestAgreementConsentDialog(showLatestAgreementConsentDialog: MutableState<Boolean>) {
    showLatestAgreementConsentDialog.value = false
}

/**
 * Runs in this order: persist login, copy a non-blank email into the profile, start the profile
 * load and push binding, then go home with the whole graph cleared. A blank email leaves the email
 * already in the profile as it is.
 */
fun handleGoogleLoginSuccess(
    onLoginStateSaved: () -> Unit,
    myPageViewModel: MyPageViewModel,
    loadCurrentUserProfileAndBindPush: () -> Unit,
    navController: NavController,
    profile: GoogleLoginProfile,
) {
    onLoginStateSaved()
    if (profile.email.isNotBlank()) {
        myPageViewModel.updateEmail(profile.email)
    }
    loadCurrentUserProfileAndBindPush()
    navController.navigate("home") {
        // Clearing the whole graph inclusively removes the login screens, so Back from home
        // cannot return to a login screen.
        popUpTo(navController.graph.id) { inclusive = true }
    }
}

/**
 * Email, region and ID token are stored in the bind ViewModel before navigating, so the bind
 * screen reads prepared data. The login screen stays underneath for Back.
 */
fun handleGoogleBindEmailRequired(
    bindAccountViewModel: BindAccountViewModel,
    navController: NavController,
    profile: GoogleLoginProfile,
    region: String,
) {
    bindAccountViewModel.prepareGoogleBindEmail(profile.email, region, profile.idToken)
    navController.navigate("google_bind_email")
}

/**
 * Same sequence as the Google success path, and it also marks Facebook as bound on the profile
 * before the profile is reloaded.
 */
fun handleFacebookLoginSuccess(
    onLoginStateSaved: () -> Unit,
    myPageViewModel: MyPageViewModel,
    loadCurrentUserProfileAndBindPush: () -> Unit,
    navController: NavController,
    profile: FacebookLoginProfile,
) {
    onLoginStateSaved()
    if (profile.email.isNotBlank()) {
        myPageViewModel.updateEmail(profile.email)
    }
    myPageViewModel.setFacebookBound(true)
    loadCurrentUserProfileAndBindPush()
    navController.navigate("home") {
        popUpTo(navController.graph.id) { inclusive = true }
    }
}

/**
 * Prepares the bind ViewModel with the Facebook access token, where the Google path passes an ID
 * token. The binding screen later tells the two apart by thirdPartyBindProvider.
 */
fun handleFacebookBindEmailRequired(
    bindAccountViewModel: BindAccountViewModel,
    navController: NavController,
    profile: FacebookLoginProfile,
    region: String,
) {
    bindAccountViewModel.prepareFacebookBindEmail(profile.email, region, profile.accessToken)
    // Facebook shares the bind-email screen used for Google sign-in.
    navController.navigate("google_bind_email")
}

// Replaces the current login screen with the target one instead of stacking it.
fun navigateToLoginRoute(navController: NavController, targetRoute: String) {
    val currentRoute = navController.currentBackStackEntry?.destination?.route
    // Does nothing when already on the target, so the current screen is not popped and pushed
    // again.
    if (currentRoute == targetRoute) return
    navController.navigate(targetRoute) {
        // With no current route nothing is popped and the target is simply pushed. Example: on
        // phone_login with target email_login, phone_login is popped and email_login pushed,
        // leaving exactly one login screen.
        currentRoute?.let { route ->
            popUpTo(route) { inclusive = true }
        }
        launchSingleTop = true
    }
}

/**
 * The region is saved before navigating, so the login screen being opened reads the new region
 * when it composes.
 */
fun handleLoginRegionSelected(
    onRegionSelected: (LoginRegion) -> Unit,
    navController: NavController,
    region: LoginRegion,
) {
    onRegionSelected(region)
    navigateToLoginRoute(navController, loginRouteForRegion(region))
}

/**
 * Registers the login and binding destinations. Each one delegates to a content function that
 * builds callbacks from the shared ViewModels. The phone and email screens also watch the selected
 * region and move to the other login route when it no longer matches.
 */
private fun NavGraphBuilder.loginGraph(
    navController: NavController,
    authRepository: AuthRepository,
    googleSignInManager: GoogleSignInManager,
    facebookSignInManager: FacebookSignInManager,
    phoneLoginViewModel: PhoneLoginViewModel,
    emailLoginViewModel: EmailLoginViewModel,
    resetPasswordViewModel: ResetPasswordViewModel,
    bindAccountViewModel: BindAccountViewModel,
    myPageViewModel: MyPageViewModel,
    pushService: PushService,
    requestNotificationPermissionIfNeeded: () -> Unit,
    loadCurrentUserProfileAndBindPush: () -> Unit,
    onLoginStateSaved: () -> Unit,
    showEmailEntry: Boolean,
    selectedRegionProvider: () -> LoginRegion,
    onRegionSelected: (LoginRegion) -> Unit,
) {
    composable("phone_login") { backStackEntry ->
        phoneLoginContent(
            selectedRegionProvider,
            navController,
            phoneLoginViewModel,
            googleSignInManager,
            facebookSignInManager,
            onLoginStateSaved,
            myPageViewModel,
            loadCurrentUserProfileAndBindPush,
            bindAccountViewModel,
            showEmailEntry,
            onRegionSelected,
            backStackEntry,
        )
    }
    composable("wechat_auth") { backStackEntry ->
        wechatAuthContent(navController, backStackEntry)
    }
    composable("email_login") { backStackEntry ->
        emailLoginContent(
            selectedRegionProvider,
            navController,
            emailLoginViewModel,
            googleSignInManager,
            facebookSignInManager,
            onLoginStateSaved,
            myPageViewModel,
            loadCurrentUserProfileAndBindPush,
            bindAccountViewModel,
            onRegionSelected,
        )
    }
    composable("reset_password") { backStackEntry ->
        resetPasswordContent(resetPasswordViewModel, navController)
    }
    composable("one_tap_login") { backStackEntry ->
        oneTapLoginContent(
            phoneLoginViewModel,
            navController,
            onLoginStateSaved,
            myPageViewModel,
            loadCurrentUserProfileAndBindPush,
            showEmailEntry,
            backStackEntry,
        )
    }
    // Plain email registration, reached from email login or from bind_phone. google_bind_email
    // uses the same BindEmailScreen in binding mode.
    composable("bind_email") { backStackEntry ->
        bindEmailContent(
            bindAccountViewModel,
            navController,
            onLoginStateSaved,
            myPageViewModel,
            loadCurrentUserProfileAndBindPush,
            backStackEntry,
        )
    }
    composable("google_bind_email") { backStackEntry ->
        googleBindEmailContent(
            bindAccountViewModel,
            navController,
            onLoginStateSaved,
            myPageViewModel,
            loadCurrentUserProfileAndBindPush,
            backStackEntry,
        )
    }
    composable("bind_phone") { backStackEntry ->
        bindPhoneScreen(
            bindAccountViewModel,
            navController,
            loadCurrentUserProfileAndBindPush,
            onLoginStateSaved,
            myPageViewModel,
            showEmailEntry,
            this,
            backStackEntry,
        )
    }
}

/**
 * Phone login destination. The login screen is drawn only while the selected region maps to
 * phone_login. The callbacks are remembered on the values they capture, so recompositions pass the
 * screen the same lambdas.
 */
@Composable
private fun AnimatedContentScope.phoneLoginContent(
    getSelectedRegion: () -> LoginRegion,
    navController: NavController,
    phoneLoginViewModel: PhoneLoginViewModel,
    googleSignInManager: GoogleSignInManager,
    facebookSignInManager: FacebookSignInManager,
    onLoginStateSaved: () -> Unit,
    myPageViewModel: MyPageViewModel,
    loadCurrentUserProfileAndBindPush: () -> Unit,
    bindAccountViewModel: BindAccountViewModel,
    showLoginEmailEntry: Boolean,
    onLoginRegionSelected: (LoginRegion) -> Unit,
    backStackEntry: NavBackStackEntry
) {
    val loginRegion = getSelectedRegion()
    // Regions without phone login are redirected to their own login route.
    LaunchedEffect(loginRegion) {
        LoginGraphPhoneRouteNavigation(loginRegion, navController)()
    }

    // Matches on the route string. A region that maps elsewhere draws nothing here while the
    // effect above moves away.
    when (loginRouteForRegion(loginRegion)) {
        "phone_login" -> {
            val onPhoneLoginDoneLogin = remember(
                onLoginStateSaved,
                myPageViewModel,
                phoneLoginViewModel,
                loadCurrentUserProfileAndBindPush,
                navController
            ) {
                {
                    // Unlike the Google and email paths, this pops up to and including phone_login
                    // rather than the whole graph.
                    onLoginStateSaved()
                    // The number is read from the ViewModel when the callback fires, which is the
                    // number just used to log in.
                    myPageViewModel.updatePhone(phoneLoginViewModel.phoneNumber)
                    loadCurrentUserProfileAndBindPush()
                    navController.navigate("home") {
                        popUpTo("phone_login") { inclusive = true }
                    }
                }
            }
            val onGoogleLoginDoneLogin = remember(
                onLoginStateSaved,
                myPageViewModel,
                loadCurrentUserProfileAndBindPush,
                navController
            ) {
                GoogleLoginSuccessHandler(onLoginStateSaved, myPageViewModel, loadCurrentUserProfileAndBindPush, navController)
            }
            // The bind data is stored before navigating, so the bind screen can read it. Login stays
            // on the stack beneath it.
            val onGoogleBindAccountLogin = remember(bindAccountViewModel, navController) {
                GoogleBindEmailRequiredHandler(bindAccountViewModel, navController)
            }
            val onFacebookLoginDoneLogin = remember(
                onLoginStateSaved,
                myPageViewModel,
                loadCurrentUserProfileAndBindPush,
                navController
            ) {
                FacebookLoginSuccessHandler(onLoginStateSaved, myPageViewModel, loadCurrentUserProfileAndBindPush, navController)
            }
            val onFacebookBindAccountLogin = remember(bindAccountViewModel, navController) {
                FacebookBindEmailRequiredHandler(bindAccountViewModel, navController)
            }
            val onGoEmailLogin = remember(navController) {
                { navController.navigate("email_login") }
            }
            val onGoOneTapLogin = remember(navController) {
                { navController.navigate("one_tap_login") }
            }
            val onGoWeChatAuth = remember(navController) {
                { navController.navigate("wechat_auth") }
            }
            val onGoUserAgreementLogin = remember(navController) {
                { navController.navigate("user_agreement") }
            }
            val onGoPrivacyPolicyLogin = remember(navController) {
                { navController.navigate("privacy_policy") }
            }
            // The stored region changes first, then the login route of that region replaces this one.
            val onRegionSelectedLogin = remember(onLoginRegionSelected, navController) {
                LoginGraphPhoneRegionSelector(onLoginRegionSelected, navController)
            }
            LoginScreen(
                phoneLoginViewModel = phoneLoginViewModel,
                googleSignInManager = googleSignInManager,
                facebookSignInManager = facebookSignInManager,
                onLoginSuccess = onPhoneLoginDoneLogin,
                onGoogleLoginSuccess = onGoogleLoginDoneLogin,
                onGoogleBindAccount = onGoogleBindAccountLogin,
                onFacebookLoginSuccess = onFacebookLoginDoneLogin,
                onFacebookBindAccount = onFacebookBindAccountLogin,
                onGoEmailLogin = onGoEmailLogin,
                onGoOneTapLogin = onGoOneTapLogin,
                onGoWeChatLogin = onGoWeChatAuth,
                onGoUserAgreement = onGoUserAgreementLogin,
                onGoPrivacyPolicy = onGoPrivacyPolicyLogin,
                showEmailEntry = showLoginEmailEntry,
                selectedRegion = loginRegion,
                onRegionSelected = onRegionSelectedLogin
            )
        }
    }
}

/**
 * WeChat auth destination. On success bind_phone replaces wechat_auth, so Back from binding skips
 * the auth screen. The pop-stack and back callbacks are separate lambdas that do the same
 * debounced pop.
 */
@Composable
private fun AnimatedContentScope.wechatAuthContent(
    navController: NavController,
    backStackEntry: NavBackStackEntry
) {
    val onGoBindPhoneWechat = remember(navController) {
        {
            navController.navigate("bind_phone") {
                popUpTo("wechat_auth") { inclusive = true }
            }
        }
    }
    val onPopBackStackAuthWechat: () -> Unit = remember(navController) {
        { navController.popBackStackSafely() }
    }
    val onBackWechat: () -> Unit = remember(navController) {
        { navController.popBackStackSafely() }
    }
    WeChatAuthScreen(
        onGoBindPhone = onGoBindPhoneWechat,
        onPopBackStack = onPopBackStackAuthWechat,
        onBack = onBackWechat
    )
}

// Email login and reset password destinations of the login navigation graph.
@Composable
private fun emailLoginContent(
    selectedRegionProvider: () -> LoginRegion,
    navController: NavController,
    emailLoginViewModel: EmailLoginViewModel,
    googleSignInManager: GoogleSignInManager,
    facebookSignInManager: FacebookSignInManager,
    onLoginStateSaved: () -> Unit,
    myPageViewModel: MyPageViewModel,
    loadCurrentUserProfileAndBindPush: () -> Unit,
    bindAccountViewModel: BindAccountViewModel,
    onRegionSelected: (LoginRegion) -> Unit
) {
    // Read during composition, so a region change recomposes this destination and restarts the
    // effect below.
    val selectedRegion = selectedRegionProvider()
    LaunchedEffect(selectedRegion) {
        val targetRoute = loginRouteForRegion(selectedRegion)
        // Compares the exact destination route. Example: the region is switched to MainlandChina,
        // so the target is phone_login; email_login is popped inclusively and phone_login pushed.
        // With an email region nothing happens.
        if (navController.currentDestination?.route != targetRoute) {
            navController.navigate(targetRoute) {
                launchSingleTop = true
                popUpTo("email_login") {
                    inclusive = true
                }
            }
        }
    }
    // Only the email login region is rendered by this destination.
    if (loginRouteForRegion(selectedRegion) != "email_login") {
        // Nothing is drawn while the effect above replaces this destination.
        return
    }

    EmailLoginScreen(
        viewModel = emailLoginViewModel,
        googleSignInManager = googleSignInManager,
        facebookSignInManager = facebookSignInManager,
        onLoginSuccess = {
            onLoginStateSaved()
            myPageViewModel.updateEmail(emailLoginViewModel.email)
            loadCurrentUserProfileAndBindPush()
            navController.navigate("home") {
                // Popping the whole graph, inclusive, drops the login screens, so Back from
                // home does not reopen login.
                popUpTo(navController.graph.id) { inclusive = true }
            }
        },
        onGoogleLoginSuccess = LoginGraphGoogleLoginSuccessHandler(
            onLoginStateSaved, myPageViewModel, loadCurrentUserProfileAndBindPush, navController
        ),
        onGoogleBindEmailRequired = LoginGraphGoogleBindEmailHandler(bindAccountViewModel, navController),
        onFacebookLoginSuccess = LoginGraphFacebookLoginSuccessHandler(
            onLoginStateSaved, myPageViewModel, loadCurrentUserProfileAndBindPush, navController
        ),
        onFacebookBindEmailRequired = LoginGraphFacebookBindEmailHandler(bindAccountViewModel, navController),
        onNavigateToResetPassword = {
            navController.navigate("reset_password")
        },
        onNavigateToRegister = {
            bindAccountViewModel.reset()
            navController.navigate("bind_email")
        },
        onNavigateToPhoneLogin = {
            navController.popBackStackSafely()
        },
        onNavigateToWeChatAuth = {
            navController.navigate("wechat_auth")
        },
        onNavigateToUserAgreement = {
            navController.navigate("user_agreement")
        },
        onNavigateToPrivacyPolicy = {
            navController.navigate("privacy_policy")
        },
        selectedRegion = selectedRegion,
        onRegionSelected = { newRegion ->
            onRegionSelected(newRegion)
            navController.navigate(loginRouteForRegion(newRegion)) {
                // The region is stored before navigating, so the route being opened and its own
                // region check agree on the selection.
                launchSingleTop = true
                popUpTo("email_login") { inclusive = true }
            }
        }
    )
}

/**
 * Back and a successful reset both return with the debounced pop to the screen that opened reset.
 */
@Composable
private fun resetPasswordContent(
    resetPasswordViewModel: ResetPasswordViewModel,
    navController: NavController
) {
    ResetPasswordScreen(
        viewModel = resetPasswordViewModel,
        onNavigateBack = {
            navController.popBackStackSafely()
        },
        onResetSuccess = {
            navController.popBackStackSafely()
        }
    )
}

// Screens of the login graph: one-tap phone login, email login and email binding,
// with their callbacks wired to navigation and to the view models.

@Composable
fun AnimatedContentScope.oneTapLoginContent(
    phoneLoginViewModel: PhoneLoginViewModel,
    navController: NavController,
    onLoginStateSaved: () -> Unit,
    myPageViewModel: MyPageViewModel,
    loadCurrentUserProfileAndBindPush: () -> Unit,
    showEmailEntry: Boolean,
    backStackEntry: NavBackStackEntry,
) {
    // Only a full 11-digit number gets masked; otherwise a placeholder is shown.
    val phoneNumber = phoneLoginViewModel.phoneNumber.
    takeIf { it.
        length == 11 }.
        orEmpty()
    // Example: 13812345678 becomes 138****5678, the first three digits, four asterisks and the
    // last four digits. A number of any other length is replaced by the fixed placeholder.
    val maskedPhone = if (phoneNumber.
        isNotEmpty())
    {
        "${phoneNumber.

            take(3)}****${phoneNumber.
            takeLast(4)}"
    } else {
        "123****1234"
    }
    OneTapLoginScreen(
        phoneLoginViewModel,
        maskedPhone,
        onBack = {
            navController.
                popBackStackSafely()
        },
        onLoggedIn = {
            onLoginStateSaved()
            myPageViewModel.
                updatePhone(phoneLoginViewModel.
                    phoneNumber)
            loadCurrentUserProfileAndBindPush()
            navController.
                navigate("home") {
                    // One-tap is opened from the phone login screen, so popping up to phone_login
                    // inclusively removes both screens from under home.
                    popUpTo("phone_login") {
                        inclusive = true
                    }
                }
        },
        onEmailLogin = {
            navController.
                navigate("email_login")
        },
        onUserAgreement = {
            navController.
                navigate("user_agreement")
        },
        onPrivacyPolicy = {
            navController.
                navigate("privacy_policy")
        },
        showEmailEntry = showEmailEntry,
    )
}

/**
 * Registration destination reached from email login with a freshly reset bind ViewModel. On
 * success it saves login, copies the bound email into the profile, starts the profile load, and
 * resets the ViewModel only after its email has been read, then goes home.
 */
@Composable
fun AnimatedContentScope.bindEmailContent(
    bindAccountViewModel: BindAccountViewModel,
    navController: NavController,
    onLoginStateSaved: () -> Unit,
    myPageViewModel: MyPageViewModel,
    loadCurrentUserProfileAndBindPush: () -> Unit,
    backStackEntry: NavBackStackEntry,
) {
    BindEmailScreen(
        bindAccountViewModel,
        onBack = {
            navController.
                popBackStackSafely()
        },
        onLoggedIn = {
            onLoginStateSaved()
            myPageViewModel.
                updateEmail(bindAccountViewModel.
                    bindEmail)
            loadCurrentUserProfileAndBindPush()
            bindAccountViewModel.
                reset()
            navController.
                navigate("home") {
                    // Popping the whole graph also clears the email screens and the login screen
                    // under them.
                    popUpTo(navController.graph.id) {
                        inclusive = true
                    }
                }
        },
        onUserAgreement = {
            navController.
                navigate("user_agreement")
        },
        onPrivacyPolicy = {
            navController.
                navigate("privacy_policy")
        },
    )
}

/**
 * Third-party binding destination. Back resets the prepared data before popping, so reopening the
 * flow starts clean. On success a blank email is not copied, and only the FACEBOOK provider sets
 * the Facebook-bound flag on the profile.
 */
@Composable
fun AnimatedContentScope.googleBindEmailContent(
    bindAccountViewModel: BindAccountViewModel,
    navController: NavController,
    onLoginStateSaved: () -> Unit,
    myPageViewModel: MyPageViewModel,
    loadCurrentUserProfileAndBindPush: () -> Unit,
    backStackEntry: NavBackStackEntry,
) {
    BindEmailScreen(
        bindAccountViewModel,
        onBack = {
            bindAccountViewModel.
                reset()
            navController.
                popBackStackSafely()
        },
        onLoggedIn = {
            onLoginStateSaved()
            if (bindAccountViewModel.
                    bindEmail.
                    isNotBlank()
            ) {
                myPageViewModel.
                    updateEmail(bindAccountViewModel.
                        bindEmail)
            }
            if (bindAccountViewModel.
                    thirdPartyBindProvider == ThirdPartyBindProvider.
                    FACEBOOK
            ) {
                myPageViewModel.
                    setFacebookBound(true)
            }
            loadCurrentUserProfileAndBindPush()
            bindAccountViewModel.
                reset()
            navController.
                navigate("home") {
                    popUpTo(navController.graph.id) {
                        inclusive = true
                    }
                }
        },
        isBindingMode = true,
    )
}

// Profile graph screens: email bind and bound, third-party accounts, account deletion,
// and the language and region pickers.

fun NavGraphBuilder.emailBindRoute(phoneEmailViewModel: PhoneEmailViewModel, navController: NavController, myPageViewModel: MyPageViewModel) = composable(Routes.EMAIL_BIND) { _ -> EmailBindScreen(phoneEmailViewModel = phoneEmailViewModel, onNavigateBack = { navController.popBackStackSafely() }, onBindSuccess = { myPageViewModel.updateEmail(phoneEmailViewModel.uiState.value.email); phoneEmailViewModel.reset(); navController.popBackStackSafely() }) }

/**
 * Shows the email from the collected profile state, so the screen updates when the profile
 * changes. A new binding copies the ViewModel's email into the profile, resets the ViewModel, and
 * then pops.
 */
fun NavGraphBuilder.emailBoundRoute(myPageViewModel: MyPageViewModel, phoneEmailViewModel: PhoneEmailViewModel, navController: NavController) = composable(Routes.EMAIL_BOUND) { _ ->

  val userState by myPageViewModel.uiState.collectAsState()

  val currentEmail = userState.user.email

  EmailBoundScreen(email = currentEmail, phoneEmailViewModel = phoneEmailViewModel, onNavigateBack = { navController.popBackStackSafely() }, onBindNewEmail = { myPageViewModel.updateEmail(phoneEmailViewModel.uiState.value.email); phoneEmailViewModel.reset(); navController.popBackStackSafely() })

}

/**
 * Loads the current profile each time the screen enters composition, so the bound flags come from
 * a fresh fetch. The WeChat row is hidden; the Google and Facebook rows are shown.
 */
fun NavGraphBuilder.thirdPartyAccountsRoute(myPageViewModel: MyPageViewModel, navController: NavController) {
  composable(Routes.THIRD_PARTY_ACCOUNTS) { _ ->
    val userState by myPageViewModel.uiState.collectAsState()
    LaunchedEffect(Unit) {
      LoadCurrentUserProfileAction(myPageViewModel)()
    }
    ThirdPartyAccountsScreen(isWeChatBound = userState.user.isWeChatBound, isGoogleBound = userState.user.isGoogleBound, isFacebookBound = userState.user.isFacebookBound, onNavigateBack = { navController.popBackStackSafely() }, showWeChat = false, showGoogle = true, showFacebook = true, onWeChatBindClick = { }, onGoogleBindClick = { }, onFacebookBindClick = { })
  }
}

/**
 * After a deletion, logout runs with clearAccountOnly = true, so handleLogout clears the local
 * account data instead of calling the profile logout.
 */
fun NavGraphBuilder.deleteAccountRoute(deleteAccountViewModel: DeleteAccountViewModel, navController: NavController, onLogoutRequested: (Boolean) -> Unit) = composable(Routes.DELETE_ACCOUNT) { _ -> DeleteAccountScreen(viewModel = deleteAccountViewModel, onNavigateBack = { navController.popBackStackSafely() }, onAccountDeleted = { onLogoutRequested(true) }) }

/**
 * The selected tag is read when the destination composes. Choosing a language calls the shared
 * handler and does not pop this route.
 */
fun NavGraphBuilder.languageSelectionRoute(selectedLanguageTagProvider: () -> String, onLanguageSelected: (String) -> Unit, navController: NavController) = composable(Routes.LANGUAGE_SELECTION) { _ -> LanguageSelectionScreen(selectedLanguageTag = selectedLanguageTagProvider(), onLanguageSelected = onLanguageSelected, onNavigateBack = { navController.popBackStackSafely() }) }

/**
 * Selecting a region or pressing back returns with navigateUp when there is a previous entry. When
 * region selection is the root, it is replaced by phone_login instead, and phone_login's own
 * region handling takes over for regions that use email login.
 */
fun NavGraphBuilder.regionSelectionRoute(selectedRegionProvider: () -> LoginRegion, onRegionSelected: (LoginRegion) -> Unit, navController: NavController) = composable(Routes.REGION_SELECTION) { _ -> RegionSelectionScreen(selectedRegion = selectedRegionProvider(), onRegionSelected = { region -> onRegionSelected(region); if (navController.previousBackStackEntry != null) { navController.navigateUp() } else { navController.navigate(Routes.PHONE_LOGIN) { popUpTo(Routes.REGION_SELECTION) { inclusive = true } } } }, onNavigateBack = { if (navController.previousBackStackEntry != null) { navController.navigateUp() } else { navController.navigate(Routes.PHONE_LOGIN) { popUpTo(Routes.REGION_SELECTION) { inclusive = true } } } }) }

/**
 * 地区选择完成：先回调所选地区，再通过 [popBackStackSafely] 返回上一页。
 */
private fun selectRegionAndReturn(
    onRegionSelected: (LoginRegion) -> Unit,
    navController: NavController,
    region: LoginRegion
) {
    onRegionSelected(region)
    navController.popBackStackSafely()
}

/**
 * 地区选择页返回
 */
private fun returnFromRegionSelect(navController: NavController) {
    navController.popBackStackSafely()
}

/**
 * Each toggle gets a handler object bound to the settings ViewModel. The collected state keeps the
 * switches and the toast in step with the ViewModel.
 */
@Composable
private fun MessageSettingsEntry(
    messageSettingsViewModel: MessageSettingsViewModel,
    navController: NavController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val state by messageSettingsViewModel.uiState.collectAsState()
    MessageSettingsScreen(
        onBack = { navController.popBackStackSafely() },
        uiState = state,
        onActivityMessagesChanged = ActivityMessagesChangedHandler(messageSettingsViewModel),
        onSystemMessagesChanged = SystemMessagesChangedHandler(messageSettingsViewModel),
        onSharedMessagesChanged = SharedMessagesChangedHandler(messageSettingsViewModel),
        onToastShown = ClearToastHandler(messageSettingsViewModel)
    )
}

/**
 * 关于
 */

@Composable
private fun AboutEntry(
    navController: NavController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // All the legal and permission links push routes registered in the profile graph, on top of
    // About.
    AboutScreen(
        onBack = { navController.popBackStackSafely() },
        onPrivacyPolicyClick = { navController.navigate("privacy_policy") },
        onUserAgreementClick = { navController.navigate("user_agreement") },
        onPersonalInfoCollectionClick = {
            navController.navigate("personal_info_collection")
        },
        onThirdPartyInfoSharingClick = { navController.navigate("third_party_info_sharing") },
        onAppPermissionManagementClick = {
            navController.navigate("app_permission_management")
        }
    )
}

/**
 * isLoggedIn is evaluated on each composition, so the revoke option follows the current session.
 * The consent flag comes from the privacy_policy registration, which passes true only for the
 * current back stack entry.
 */
@Composable
private fun PrivacyPolicyEntry(
    agreementH5ViewModel: AgreementH5ViewModel,
    navController: NavController,
    isLoggedIn: () -> Boolean,
    showLatestAgreementConsentDialog: Boolean,
    onAgreementRevoked: () -> Unit,
    onLatestAgreementConsentDialogShown: () -> Unit,
    onLatestAgreementConsented: () -> Unit,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    PrivacyPolicyScreen(
        agreementH5ViewModel = agreementH5ViewModel,
        onBack = { navController.popBackStackSafely() },
        isLoggedIn = isLoggedIn(),
        showLatestAgreementConsentDialog = showLatestAgreementConsentDialog,
        onAgreementRevoked = onAgreementRevoked,
        onLatestAgreementConsentDialogShown = onLatestAgreementConsentDialogShown,
        onLatestAgreementConsented = onLatestAgreementConsented
    )
}

/**
 * Like the privacy policy entry, minus the consent-dialog inputs.
 */
@Composable
private fun UserAgreementEntry(
    agreementH5ViewModel: AgreementH5ViewModel,
    navController: NavController,
    isLoggedIn: () -> Boolean,
    onAgreementRevoked: () -> Unit,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    UserAgreementScreen(
        agreementH5ViewModel = agreementH5ViewModel,
        onBack = { navController.popBackStackSafely() },
        isLoggedIn = isLoggedIn(),
        onAgreementRevoked = onAgreementRevoked
    )
}

@Composable
private fun PersonalInfoCollectionEntry(
    agreementH5ViewModel: AgreementH5ViewModel,
    navController: NavController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    PersonalInfoCollectionScreen(
        agreementH5ViewModel = agreementH5ViewModel,
        onBack = { navController.popBackStackSafely() }
    )
}

/**
 * Shared route names. Their values must match the strings given to composable() and navigate(),
 * which elsewhere in this file are often written as literals.
 */
object AppRoutes {
    const val Discover = "discover"
    const val Login = "auth_login"
    const val Home = "home"
    const val Mallkit = "mallkit"
    const val My = "my"
    const val LoginPassword = "auth_login_password"
    const val Register = "auth_register"
    const val ResetPassword = "auth_reset_password"
    const val TempClient = "auth_temp_client"
    const val Agreement = "auth_agreement"
    const val AddDeviceQr = "add_device_qr"
    const val AddDeviceQrHelp = "add_device_qr_help"
    const val AddDeviceList = "add_device_list"
    const val AddDeviceWifiProvision = "add_device_wifi_provision"
    const val Messages = "messages"
    const val MessageDetailBase = "message_detail"
    const val DeviceDetailBase = "device_detail"
    const val DeviceOfflineHelp = "device_offline_help"
    const val DeviceCalendar = "device_calendar"
    const val DeviceGoalBase = "device_goal"
    const val DeviceGoalEditor = "device_goal_editor"
    const val DeviceGoalRewardPicker = "device_goal_reward_picker"
    const val DeviceGoalHistory = "device_goal_history"
    const val DeviceRewardRecords = "device_reward_records"
    const val DeviceSettings = "device_settings"
    const val DeviceLegalInfo = "device_legal_info"
    const val DeviceLegalUserAgreement = "device_legal_user_agreement"
    const val DeviceLegalPrivacyPolicy = "device_legal_privacy_policy"
    const val VoiceSettings = "voice_settings"
    const val DeviceSharing = "device_sharing"
    const val SharedDevices = "shared_devices"
    const val FirmwareUpdate = "firmware_update"
    const val FactoryReset = "factory_reset"
    // 我的模块子路由
    const val MyProfile = "my_profile"
    const val MyProfileEdit = "my_profile_edit"
    /**
     * An alias: AccountManagement and MyProfileEdit hold the same route string.
     */
    const val AccountManagement = AppRoutes.MyProfileEdit                                              // 个人信息编辑
    const val ToothbrushParentPortal = "toothbrush_parent_portal"                 // 家长端
    /**
     * A template with mode and status query placeholders, which the caller fills in when
     * navigating.
     */
    const val ToothbrushOrderFilter = "toothbrush_order_filter?mode={mode}&status={status}"  // 订单交易·筛选
    const val MyPointsCoupons = "my_points_coupons"                               // 积分优惠券
    const val MyRecommendAward = "my_recommend_award"                             // 推荐有奖
    const val MyInvoices = "my_invoices"                                           // 发票
    const val ImproveAgencyInfo = "improve_agency_info"                           // 完善代办机构信息
    const val TerritoryManagement = "territory_management"                         // 我的服务地区 / 地区管理
    const val ServiceCustomerManage = "service_customer_manage"                   // 服务客户管理
    const val BatchScanCustomerRegister = "batch_scan_customer_register"           // 批量扫码登记
    const val AddCustomer = "add_customer"                                         // 添加客户
    const val AddCustomerSuccess = "add_customer_success"                          // 客户添加成功
    const val BindMiniProgram = "bind_mini_program"                               // 绑定小程序
    const val RechargeList = "recharge_list"                                       // 充值列表（账户余额）
    const val UserExperienceImprovement = "user_experience_improvement"
    const val AccountDeactivate = "account_deactivate"
    const val AppPermissionManagement = "app_permission_management"
    const val ThirdPartyInfoSharing = "third_party_info_sharing"

    const val BindWechatMaishou = "bind_wechat_maishou"                           // 绑定收款微信
}

/**
 * These parameter names must match the navArgument names declared where the templates are
 * registered. Routes.messageDetail, Routes.deviceDetail and Routes.deviceGoal fill them in.
 */
const val MessageDetailRouteTemplate = AppRoutes.MessageDetailBase + "?messageId={messageId}&invitationId={invitationId}"
/**
 * Expands to "device_detail?deviceId={deviceId}&source={source}", the same string that
 * navigateToDeviceRootTab and the firmware route pass as literals to popUpTo and popBackStack.
 */
const val DeviceDetailRouteTemplate = AppRoutes.DeviceDetailBase + "?deviceId={deviceId}&source={source}"
const val DeviceGoalRouteTemplate = AppRoutes.DeviceGoalBase + "?deviceId={deviceId}&source={source}"

const val UserAgreementUrl = "https://agreements.example/user_agreement.html"
const val PrivacyPolicyUrl = "https://agreements.example/privacy_policy.html"

// ── 牙刷模块分享卡图片 URL ──
const val ShareCardUrlAddCustomer         = "https://your-cdn.com/share/add_customer.png"       // 添加客户海报
const val ShareCardUrlOrgSignContract      = "https://your-cdn.com/share/org_sign_contract.png"  // 机构签署合同海报
const val ShareCardUrlOrgInviteAgent       = "https://your-cdn.com/share/org_invite_agent.png"   // 机构邀请代理商上级海报二维码

// ── 「地区」模块分享卡图片 URL ──
const val ShareCardUrlTerritoryInviteAgent = "https://your-cdn.com/share/territory_invite_agent.png" // 地区报名申请落款上方二维码海报

// ── 「首页」模块分享卡图片 URL ──
const val ShareCardUrlHomeAcquireCustomer   = "https://your-cdn.com/share/home_acquire_customer.png"  // 拉新获客海报
const val ShareCardUrlHomeFreeProfit        = "https://your-cdn.com/share/home_free_profit.png"       // 0元分利海报

/**
 * Walks the ContextWrapper chain through baseContext until it finds an Activity. Returns null once
 * it reaches a context that is not a wrapper.
 */
private fun android.content.Context.findActivity(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/**
 * Small overload that registers three agreement-backed info pages, each closing with the debounced
 * pop. The larger myProfileGraph calls it last.
 */
private fun NavGraphBuilder.myProfileGraph(
    navController: NavController,
    agreementH5ViewModel: AgreementH5ViewModel,
) {
    composable(AppRoutes.UserExperienceImprovement) {
        UserExperienceImprovementScreen(
            onBack = { navController.popBackStackSafely() },
        )
    }
    composable(AppRoutes.AppPermissionManagement) {
        AppPermissionManagementScreen(
            agreementH5ViewModel,
            onBack = { navController.popBackStackSafely() },
        )
    }
    composable(AppRoutes.ThirdPartyInfoSharing) {
        ThirdPartyInfoSharingScreen(
            agreementH5ViewModel,
            onBack = { navController.popBackStackSafely() },
        )
    }
}

/**
 * Registers the add-device, messages, device root and device subpage routes. Every destination
 * shares the same ViewModel instances, so state set before navigating, such as a loaded device or
 * started provisioning, is what the next screen reads.
 */
private fun NavGraphBuilder.deviceGraph(
    navController: NavController,
    addDeviceViewModel: AddDeviceViewModel,
    addDeviceProvisionViewModel: AddDeviceProvisionViewModel,
    authRepository: AuthRepository,
    messageViewModel: MessageViewModel,
    deviceSettingsViewModel: DeviceSettingsViewModel,
    sharedDevicesViewModel: SharedDevicesViewModel,
    deviceViewModel: DeviceViewModel,
    agreementH5ViewModel: AgreementH5ViewModel,
) {
    composable(AppRoutes.AddDeviceQr) {
        addDeviceQrContent(
            addDeviceViewModel = addDeviceViewModel,
            navController = navController,
            addDeviceProvisionViewModel = addDeviceProvisionViewModel
        )
    }
    composable(AppRoutes.AddDeviceQrHelp) {
        addDeviceQrHelpContent(
            navController = navController
        )
    }
    composable(AppRoutes.AddDeviceList) {
        addDeviceListContent(
            addDeviceViewModel = addDeviceViewModel,
            navController = navController,
            addDeviceProvisionViewModel = addDeviceProvisionViewModel
        )
    }
    composable(AppRoutes.AddDeviceWifiProvision) {
        addDeviceProvisionContent(
            addDeviceProvisionViewModel = addDeviceProvisionViewModel,
            navController = navController,
            deviceViewModel = deviceViewModel
        )
    }
    composable(AppRoutes.Messages) {
        messageContent(
            authRepository = authRepository,
            messageViewModel = messageViewModel,
            navController = navController
        )
    }
    // Registers the message detail route with its two optional query arguments.
    messageDetailEntry(messageViewModel, navController)
    // Both query arguments may be absent, so "device_detail" alone also opens this route.
    composable(
        route = DeviceDetailRouteTemplate,
        arguments = listOf(
            navArgument("deviceId") { deviceGraphStringArgument() },
            navArgument("source") { deviceGraphSourceArgument() },
        ),
    ) { entry ->
        deviceGraphDeviceEntry(deviceSettingsViewModel, navController, sharedDevicesViewModel, deviceViewModel, entry)
    }
    composable(AppRoutes.DeviceOfflineHelp) { entry ->
        deviceGraphOfflineHelpEntry(navController, entry)
    }
    composable(AppRoutes.DeviceCalendar) { entry ->
        deviceGraphCalendarEntry(navController, deviceSettingsViewModel, deviceViewModel, entry)
    }
    composable(
        route = DeviceGoalRouteTemplate,
        arguments = listOf(
            navArgument("deviceId") { deviceGraphStringArgument() },
            navArgument("source") { deviceGraphSourceArgument() },
        ),
    ) { entry ->
        deviceGraphGoalEntry(deviceSettingsViewModel, sharedDevicesViewModel, deviceViewModel, navController, entry)
    }
    composable(AppRoutes.DeviceGoalEditor) { entry ->
        deviceGraphGoalEditorEntry(deviceSettingsViewModel, navController, entry)
    }
    // These helpers register their own routes, using literal names that match the AppRoutes
    // values.
    goalRewardPickerRoute(deviceSettingsViewModel, navController)
    goalHistoryRoute(deviceSettingsViewModel, navController)
    rewardRecordRoute(deviceSettingsViewModel, navController)
    deviceSettingsRoute(deviceSettingsViewModel, navController, deviceViewModel)
    composable(AppRoutes.DeviceLegalInfo) {
        deviceLegalInfoRoute(deviceSettingsViewModel, navController, deviceViewModel, it)
    }
    // The two legal pages use the same AgreementH5Screen and differ only in the agreement type.
    composable(AppRoutes.DeviceLegalUserAgreement) {
        deviceAgreementRoute(deviceSettingsViewModel, agreementH5ViewModel, navController, it)
    }
    composable(AppRoutes.DeviceLegalPrivacyPolicy) {
        devicePrivacyRoute(deviceSettingsViewModel, agreementH5ViewModel, navController, it)
    }
    composable(AppRoutes.VoiceSettings) {
        deviceVoiceRoute(deviceSettingsViewModel, navController, it)
    }
    composable(AppRoutes.DeviceSharing) {
        deviceSharingRoute(deviceSettingsViewModel, navController, it)
    }
    sharedDevicesRoute(AppRoutes.SharedDevices, sharedDevicesViewModel, navController, deviceSettingsViewModel)
    firmwareUpdateRoute(AppRoutes.FirmwareUpdate, deviceSettingsViewModel, navController)
    factoryResetRoute(AppRoutes.FactoryReset, deviceSettingsViewModel, navController, deviceViewModel)
}

/**
 * The scan callback returns a Boolean to the screen: true once a device was recognised,
 * provisioning started and the provision screen opened; false when onScanResult returns null.
 */
@Composable
private fun AnimatedContentScope.addDeviceQrContent(
    addDeviceViewModel: AddDeviceViewModel,
    navController: NavController,
    addDeviceProvisionViewModel: AddDeviceProvisionViewModel
) {
    val addDeviceUiState by addDeviceViewModel.uiState.collectAsState()

    AddDeviceQRScreen(
        cameraPermissionGranted = addDeviceUiState.cameraPermissionGranted,
        scannedDeviceName = addDeviceUiState.scannedDeviceName,
        scanErrorMessage = addDeviceUiState.scanErrorMessage,
        onBack = {
            navController.popBackStackSafely()
        },
        onManualAdd = {
            navController.navigate("add_device_list")
        },
        onQrHelpClick = {
            navController.navigate("add_device_qr_help")
        },
        onCameraPermissionResult = CameraPermissionHandler(addDeviceViewModel),
        // Starts provisioning right away when the scanned code resolves to a device
        onScanSuccess = { content ->
            val scannedDevice = addDeviceViewModel.onScanResult(content)
            if (scannedDevice != null) {
                // Provisioning starts before navigating, so the provision screen opens with the
                // scanned device's name, model and expected DID already set.
                addDeviceProvisionViewModel.startProvisioning(
                    deviceName = scannedDevice.displayName,
                    productModel = scannedDevice.productModel,
                    expectedDeviceDid = scannedDevice.did
                )
                navController.navigate("add_device_wifi_provision")
                true
            } else {
                false
            }
        }
    )
}

@Composable
private fun AnimatedContentScope.addDeviceQrHelpContent(
    navController: NavController
) {
    AddDeviceQrHelpScreen(
        onBack = {
            navController.popBackStackSafely()
        }
    )
}

/**
 * Manual add. Unlike the QR path, no expected DID is passed, only the chosen product's name and
 * model.
 */
@Composable
private fun AnimatedContentScope.addDeviceListContent(
    addDeviceViewModel: AddDeviceViewModel,
    navController: NavController,
    addDeviceProvisionViewModel: AddDeviceProvisionViewModel
) {
    AddDeviceListScreen(
        viewModel = addDeviceViewModel,
        onBack = {
            navController.popBackStackSafely()
        },
        onProductClick = { product ->
            addDeviceProvisionViewModel.startProvisioning(
                deviceName = product.name,
                productModel = product.model
            )
            navController.navigate("add_device_wifi_provision")
        }
    )
}

@Composable
private fun AnimatedContentScope.addDeviceProvisionContent(
    addDeviceProvisionViewModel: AddDeviceProvisionViewModel,
    navController: NavController,
    deviceViewModel: DeviceViewModel
) {
    // This scope belongs to the provision screen's composition, so a running loadDeviceAndGoHome is
    // cancelled if the screen leaves composition first.
    val coroutineScope = rememberCoroutineScope()

    AddDeviceProvisionScreen(
        viewModel = addDeviceProvisionViewModel,
        onBackClick = {
            navController.popBackStackSafely()
        },
        onProvisionSuccess = { deviceDid ->
            coroutineScope.launch {
                loadDeviceAndGoHome(
                    deviceDid = deviceDid,
                    deviceViewModel = deviceViewModel,
                    navController = navController
                )
            }
        }
    )
}

/**
 * Reloads messages whenever the current user id changes, including on first composition.
 * loadMessagesIfLoggedIn decides whether a load actually happens.
 */
@Composable
private fun AnimatedContentScope.messageContent(
    authRepository: AuthRepository,
    messageViewModel: MessageViewModel,
    navController: NavController
) {
    val currentUserId = authRepository.currentUserId

    LaunchedEffect(currentUserId) {
        loadMessagesIfLoggedIn(authRepository = authRepository, messageViewModel = messageViewModel)
    }

    MessageScreen(
        viewModel = messageViewModel,
        onBackClick = {
            navController.popBackStackSafely()
        },
        onMessageClick = { message ->
            navController.navigate(Routes.messageDetail(message.id, message.invitationId))
        }
    )
}

// Message detail route of the device graph: optional messageId / invitationId
// arguments, toast and detail loading effects, link recovery and the screen itself.
private fun NavGraphBuilder.messageDetailEntry(
    messageViewModel: MessageViewModel,
    navController: NavController,
) {
    // Both arguments are nullable strings that default to null, so this route matches with either,
    // both or neither query parameter present.
    composable(
        Routes.MESSAGE_DETAIL,
        arguments = listOf(
            navArgument("messageId") {
                type = NavType.StringType
                nullable = true
                defaultValue = null
            },
            navArgument("invitationId") {
                type = NavType.StringType
                nullable = true
                defaultValue = null
            },
        ),
    ) { backStackEntry ->
        val context = LocalContext.current
        // Kept as State objects besides the delegated values, so the effects below can read the
        // latest values after suspending rather than a snapshot from when they launched.
        val uiStateState = messageViewModel.uiState.collectAsState()
        val detailUiStateState = messageViewModel.detailUiState.collectAsState()
        val uiState by uiStateState
        val detailUiState by detailUiStateState
        val messageId = backStackEntry.arguments?.getString("messageId")
        val invitationId = backStackEntry.arguments?.getString("invitationId")
        // When both ids are present, messageId takes precedence.
        val listMessage = when {
            // Example: messageId "m1" with invitationId "i9" looks the message up by id only. A
            // blank messageId with invitationId "i9" looks it up by invitation. Neither id gives
            // null.
            !messageId.isNullOrBlank() -> uiState.messages.firstOrNull { it.id == messageId }
            !invitationId.isNullOrBlank() -> uiState.messages.firstOrNull { it.invitationId == invitationId }
            else -> null
        }
        // A loaded detail replaces the list copy. The list copy lets the page render straight away
        // while the detail is still loading.
        val message = detailUiState.message ?: listMessage
        // Restarts when either toast text changes. The same text posted again does not restart it.
        LaunchedEffect(uiState.toastMessage, detailUiState.toastMessage) {
            DeviceGraphToastEffect(context, messageViewModel, detailUiStateState, uiStateState)()
        }
        // Loading restarts only when an id changes, not on every recomposition.
        LaunchedEffect(messageId, invitationId) {
            DeviceGraphLoadDetailEffect(messageViewModel, messageId, invitationId)()
        }
        // This re-runs as loading flags and the message change, so the page is left only once data
        // has arrived and the requested message was not among it.
        LaunchedEffect(
            uiState.hasLoaded,
            detailUiState.hasLoaded,
            messageId,
            invitationId,
            message,
        ) {
            DeviceGraphPopBackEffect(messageId, invitationId, message, navController, uiStateState, detailUiStateState)()
        }
        // The spinner shows only while no message is available. Delete is offered only when
        // messageId is non-null and a message exists; accept and reject when at least one id is
        // non-blank.
        MessageDetailScreen(
            message = message,
            isLoading = detailUiState.isLoading && message == null,
            isDeleting = !messageId.isNullOrBlank() && uiState.deletingMessageId == messageId,
            onNavigateBack = remember(navController) { { navController.popBackStackSafely() } },
            onDeleteMessage = if (messageId == null || message == null) null else remember(messageViewModel, messageId) { { messageViewModel.deleteMessage(messageId) } },
            onAcceptShare = if (messageId.isNullOrBlank() && invitationId.isNullOrBlank()) null else remember(messageViewModel, messageId, invitationId) {
                { messageViewModel.acceptShare(messageId, invitationId) }
            },
            onRejectShare = if (messageId.isNullOrBlank() && invitationId.isNullOrBlank()) null else remember(messageViewModel, messageId, invitationId) {
                { messageViewModel.rejectShare(messageId, invitationId) }
            },
        )
    }
}

/**
 * Device detail route. source defaults to "owned". With no id, or when the id is already the
 * current device, the tab host shows at once; otherwise a spinner shows while openRequestedDevice,
 * run whenever id or source changes, handles the request.
 */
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
    val requestedDeviceSource = backStackEntry.arguments?.getString("source") ?: "owned"
    val isCurrentDevice =
        requestedDeviceId.isNullOrBlank() ||
            deviceSettingsViewModel.isCurrentDevice(requestedDeviceId)
    LaunchedEffect(requestedDeviceId, requestedDeviceSource) {
        openRequestedDevice(
            requestedDeviceId,
            deviceSettingsViewModel,
            navController,
            requestedDeviceSource,
            sharedDevicesViewModel,
            deviceViewModel,
            context
        )
    }
    if (isCurrentDevice) {
        DeviceRootTabsHost(
            initialTab = DeviceRootTab.DEVICE,
            navController = navController,
            viewModel = deviceSettingsViewModel,
            deviceViewModel = deviceViewModel
        )
    } else {
        DeviceDetailRestoreLoadingScreen()
    }
}

/**
 * Reconnect just returns to the page underneath, the same as Back, through the debounced pop.
 */
@Composable
private fun AnimatedContentScope.deviceGraphOfflineHelpEntry(
        navController: NavController,
        backStackEntry: NavBackStackEntry
) {
    DeviceOfflineHelpScreen(
        onBack = { navController.popBackStackSafely() },
        onReconnect = { navController.popBackStackSafely() }
    )
}

/**
 * Calendar route. It opens the same tab host with CALENDAR selected first and checks no device id,
 * since this route takes no arguments.
 */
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

/**
 * A nullable string argument that defaults to null. The source argument below is built the same
 * way.
 */
private fun NavArgumentBuilder.deviceGraphStringArgument() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

private fun NavArgumentBuilder.deviceGraphSourceArgument() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

/**
 * Goal route. Unlike the detail route, it also waits until the collected device name is non-blank,
 * and because that state is collected, readiness updates as the device loads.
 */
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
    val isCurrentDeviceReady =
        requestedDeviceId.isNullOrBlank() ||
            (goalDeviceUiState.deviceName.isNotBlank() &&
                deviceSettingsViewModel.isCurrentDevice(requestedDeviceId))
    LaunchedEffect(requestedDeviceId, requestedDeviceSource) {
        // Without an id the current device is used as it is, so nothing is loaded.
        if (requestedDeviceId.isNullOrBlank()) return@LaunchedEffect
        // isCurrentDeviceReady is the value from the composition that launched the effect. Later
        // changes to readiness do not restart it.
        loadGoalDevice(
            isCurrentDeviceReady,
            requestedDeviceSource,
            sharedDevicesViewModel,
            requestedDeviceId,
            deviceViewModel,
            context,
            navController,
            deviceSettingsViewModel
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

/**
 * Editor route. The calendar and device actions jump to a root tab through
 * navigateToDeviceRootTab, which pops the editor along with everything else above the detail
 * entry.
 */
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

/**
 * Both actions only pop. The picker gets the same DeviceSettingsViewModel instance as the editor
 * underneath.
 */
fun NavGraphBuilder.goalRewardPickerRoute(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    navController: NavController
) {
    composable("device_goal_reward_picker") {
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
    composable("device_goal_history") {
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
    composable("device_reward_records") {
        RewardRecordScreen(
            viewModel = deviceSettingsViewModel,
            onNavigateBack = { navController.popBackStackSafely() }
        )
    }
}

/**
 * Settings for the current device. Sharing, firmware, unbinding and legal info act only for the
 * owner, checked against uiState when clicked; factory reset, voice settings and renaming are open
 * to any user.
 */
fun NavGraphBuilder.deviceSettingsRoute(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    navController: NavController,
    deviceViewModel: DeviceViewModel
) {
    composable("device_settings") {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val settingsUiState = deviceSettingsViewModel.uiState.collectAsState()
        // Read during composition, so a change in online state recomposes this route and restarts
        // the effect below.
        val deviceOnline = settingsUiState.value.isDeviceOnline
        // Re-runs whenever the device's online state changes
        LaunchedEffect(deviceOnline) {
            // Gets the State, not the value, so it reads the current state when it runs.
            redirectIfDeviceOffline(navController, settingsUiState)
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
                    // The firmware check starts before navigating, so the update screen opens with
                    // the check already under way.
                    deviceSettingsViewModel.checkFirmwareUpdate()
                    navController.navigate("firmware_update")
                }
            },
            onUnbindConfirm = {
                if (settingsUiState.value.isOwner) {
                    scope.launch {
                        // Runs in this destination's coroutine scope, so leaving the screen
                        // cancels an unfinished deletion.
                        confirmDeviceDeletion(deviceSettingsViewModel, deviceViewModel, context, navController)
                    }
                }
            },
            onNavigateToLegalInfo = {
                if (settingsUiState.value.isOwner) {
                    navController.navigate("device_legal_info")
                }
            },
            onNavigateToFactoryReset = {
                navController.navigate("factory_reset")
            },
            onRenamed = { deviceViewModel.loadDevices(force = true) }
        )
    }
}

// This part of AppNavigation.kt holds the composable routes of the device
// legal info, user agreement, privacy policy, voice settings and sharing
// screens. Its helper declared elsewhere in the file:
//   fun NavController.popBackStackSafely(): Boolean
@Composable
fun AnimatedContentScope.deviceLegalInfoRoute(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    navController: NavController,
    deviceViewModel: DeviceViewModel,
    it: NavBackStackEntry
) {
    // isOwner is read from .value without collecting, so this branch uses the value at composition
    // time and a later change does not recompose it by itself.
    if (deviceSettingsViewModel.uiState.value.isOwner) {
        val context = LocalContext.current
        val onBack: () -> Unit = remember(navController) { { navController.popBackStackSafely() } }
        val onUserAgreement: () -> Unit = remember(navController) {
            { navController.navigate("device_legal_user_agreement") }
        }
        val onPrivacyPolicy: () -> Unit = remember(navController) {
            { navController.navigate("device_legal_privacy_policy") }
        }
        // A suspend lambda returning Result, remembered on everything it captures.
        // deleteDeviceAndReturnHome carries out the deletion and the navigation.
        val onLegalEvent: suspend () -> Result<Unit> = remember(deviceSettingsViewModel, deviceViewModel, context, navController) {
            { deleteDeviceAndReturnHome(deviceSettingsViewModel, deviceViewModel, context, navController) }
        }
        DeviceLegalInfoScreen(deviceSettingsViewModel, onBack, onUserAgreement, onPrivacyPolicy, onLegalEvent)
    } else {
        // Non-owners are sent back
        LaunchedEffect(Unit) { navController.popBackStackSafely() }
    }
}

/** 设备用户协议 */
@Composable
fun AnimatedContentScope.deviceAgreementRoute(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    agreementH5ViewModel: AgreementH5ViewModel,
    navController: NavController,
    it: NavBackStackEntry
) {
    // Same owner gate as legal info; a non-owner gets a one-shot pop instead of the page.
    if (deviceSettingsViewModel.uiState.value.isOwner) {
        AgreementH5Screen(
            type = AgreementH5Type.DEVICE_EULA,
            viewModel = agreementH5ViewModel,
            onBack = remember(navController) { { navController.popBackStackSafely() } },
            showRevokeButton = false
        )
    } else {
        LaunchedEffect(Unit) { navController.popBackStackSafely() }
    }
}

/** 设备隐私政策 */
@Composable
fun AnimatedContentScope.devicePrivacyRoute(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    agreementH5ViewModel: AgreementH5ViewModel,
    navController: NavController,
    it: NavBackStackEntry
) {
    // Same as the user agreement route, apart from the agreement type.
    if (deviceSettingsViewModel.uiState.value.isOwner) {
        AgreementH5Screen(
            type = AgreementH5Type.DEVICE_PRIVACY_POLICY,
            viewModel = agreementH5ViewModel,
            onBack = remember(navController) { { navController.popBackStackSafely() } },
            showRevokeButton = false
        )
    } else {
        LaunchedEffect(Unit) { navController.popBackStackSafely() }
    }
}

/** 语音设置 */
@Composable
fun AnimatedContentScope.deviceVoiceRoute(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    navController: NavController,
    it: NavBackStackEntry
) {
    // Voice settings have no owner check, matching the unconditional link in device settings.
    VoiceSettingsScreen(
        viewModel = deviceSettingsViewModel,
        onBack = remember(navController) { { navController.popBackStackSafely() } }
    )
}

/** 设备共享页：仅设备主人可进入 */
@Composable
fun AnimatedContentScope.deviceSharingRoute(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    navController: NavController,
    it: NavBackStackEntry
) {
    // Owner-gated like the other device legal pages. onSharingAction is a remembered empty lambda.
    if (deviceSettingsViewModel.uiState.value.isOwner) {
        DeviceSharingScreen(
            viewModel = deviceSettingsViewModel,
            onBack = remember(navController) { { navController.popBackStackSafely() } },
            onSharingAction = remember { {} }
        )
    } else {
        LaunchedEffect(Unit) { navController.popBackStackSafely() }
    }
}

/**
 * Opening a shared device loads it into the settings ViewModel before navigating, so the owner
 * check in device_sharing applies to that device.
 */
private fun NavGraphBuilder.sharedDevicesRoute(
    route: String,
    sharedDevicesViewModel: SharedDevicesViewModel,
    navController: NavController,
    deviceSettingsViewModel: DeviceSettingsViewModel,
) {
    composable(route = route) {
        SharedDevicesScreen(
            viewModel = sharedDevicesViewModel,
            onBack = { navController.popBackStackSafely() },
            onDeviceClick = { device ->
                deviceSettingsViewModel.loadDevice(device)
                navController.navigate("device_sharing")
            },
        )
    }
}

/**
 * Firmware route, owner only. Done returns to the detail entry if it is on the stack.
 */
private fun NavGraphBuilder.firmwareUpdateRoute(
    route: String,
    deviceSettingsViewModel: DeviceSettingsViewModel,
    navController: NavController,
) {
    composable(route = route) {
        if (deviceSettingsViewModel.uiState.value.isOwner) {
            FirmwareUpdateScreen(
                viewModel = deviceSettingsViewModel,
                onBack = { navController.popBackStackSafely() },
                onDone = {
                    val returnedToDetail = navController.popBackStack(
                        route = "device_detail?deviceId={deviceId}&source={source}",
                        inclusive = false,
                    )
                    if (!returnedToDetail) {
                        // popBackStack(route) returns false when the detail template is not on the
                        // stack; the detail tab is then reached through navigateToDeviceRootTab
                        // instead.
                        navController.navigateToDeviceRootTab("device_detail")
                    }
                },
            )
        } else {
            // Only the owner may update firmware; everyone else is sent back.
            LaunchedEffect(Unit) {
                navController.popBackStackSafely()
            }
        }
    }
}

/**
 * Runs the reset-and-return-home flow in this destination's scope, so leaving the screen cancels
 * it.
 */
private fun NavGraphBuilder.factoryResetRoute(
    route: String,
    deviceSettingsViewModel: DeviceSettingsViewModel,
    navController: NavController,
    deviceViewModel: DeviceViewModel,
) {
    composable(route = route) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        FactoryResetScreen(
            viewModel = deviceSettingsViewModel,
            onBack = { navController.popBackStackSafely() },
            onFactoryReset = {
                scope.launch {
                    restoreFactoryResetAndGoHome(
                        deviceSettingsViewModel = deviceSettingsViewModel,
                        deviceViewModel = deviceViewModel,
                        context = context,
                        navController = navController,
                    )
                }
            },
        )
    }
}

/**
 * A factory for exactly one ViewModel type. create accepts any requested class that VM can be
 * assigned to, meaning VM itself or a supertype, and otherwise throws IllegalArgumentException.
 * crossinline lets creator run inside the anonymous object, and reified VM makes the class
 * available at runtime for the check.
 */
private inline fun <reified VM : ViewModel> singleViewModelFactory(
    crossinline creator: () -> VM,
): ViewModelProvider.Factory {
    return object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(VM::class.java)) {
                "Unsupported ViewModel class: ${modelClass.name}"
            }
            // creator runs on every create call; the ViewModelStore is what keeps this to once per
            // store. cast checks the instance against the requested class, and requireNotNull
            // gives the non-null T the signature needs.
            return requireNotNull(modelClass.cast(creator()))
        }
    }
}

/**
 * On API 26 and above this opens the app's own notification settings; below that it opens the app
 * details screen. FLAG_ACTIVITY_NEW_TASK lets it start from a Context that is not an activity.
 */
private fun Context.openAppNotificationSettings() {
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
    } else {
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null),
        )
    }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/**
 * AppNavigation 使用的状态读写、回调以及 ViewModel 工厂。
 */
private fun currentBackStackEntry(currentBackStackEntryState: State<NavBackStackEntry?>): NavBackStackEntry? =
    currentBackStackEntryState.value

/**
 * Seeds the language state from the store once, when the saveable state is first created.
 */
internal fun createSelectedLanguageTagState(languagePreferenceStore: LanguagePreferenceStore): MutableState<String> =
    mutableStateOf(languagePreferenceStore.getSelectedLanguageTag())

internal fun createSelectedRegionNameState(
    regionPrefs: SharedPreferences,
    selectedLanguageTagState: MutableState<String>,
): MutableState<String> {
    val storedRegionName = regionPrefs.getString("selected_region", null)
    // 未保存过地区时，按当前语言推断默认地区
    val defaultRegionName = LoginRegion.forLanguageTag(selectedLanguageTagState.value).name
    // A stored name wins even when it matches no current region; selectedRegionFromName then maps
    // it to MainlandChina.
    return mutableStateOf(storedRegionName ?: defaultRegionName)
}

internal fun selectedRegion(selectedRegionNameState: MutableState<String>): LoginRegion =
    selectedRegionFromName(selectedRegionNameState.value)

/**
 * Updates the state, the localizer, the stored tag and the API endpoints on every call, even for
 * the same tag. Only the push notification depends on a real change. Example: current "en",
 * selecting "en" rewrites all of them but skips onLanguageChanged.
 */
internal fun onLanguageTagChanged(
    selectedLanguageTagState: MutableState<String>,
    languagePreferenceStore: LanguagePreferenceStore,
    selectedRegionProvider: () -> LoginRegion,
    pushService: PushService,
    languageTag: String,
) {
    // Compared before the assignment below, after which the two would always be equal.
    val languageChanged = selectedLanguageTagState.value != languageTag
    selectedLanguageTagState.value = languageTag
    AppLocalizer.setLanguageTag(languageTag)
    languagePreferenceStore.saveSelectedLanguageTag(languageTag)
    ApiClient.setEndpointConfig(serviceEndpointConfigFor(selectedRegionProvider(), languageTag))
    if (languageChanged) {
        pushService.onLanguageChanged()
    }
}

/**
 * Updates the state, the preference and the endpoints. Unlike a language change, nothing is sent
 * to the push service.
 */
internal fun onRegionSelected(
    selectedRegionNameState: MutableState<String>,
    regionPrefs: SharedPreferences,
    selectedLanguageTagState: MutableState<String>,
    region: LoginRegion,
) {
    selectedRegionNameState.value = region.name
    regionPrefs.edit().putString("selected_region", region.name).apply()
    ApiClient.setEndpointConfig(serviceEndpointConfigFor(region, selectedLanguageTagState.value))
}

private fun isLoggedIn(isLoggedInState: MutableState<Boolean>): Boolean = isLoggedInState.value

private fun setLoggedIn(isLoggedInState: MutableState<Boolean>, value: Boolean) {
    isLoggedInState.value = value
}

/**
 * Defaults to false, so a fresh install starts logged out until onLoginSucceeded writes the flag.
 */
internal fun createLoggedInState(authPrefs: SharedPreferences): MutableState<Boolean> =
    mutableStateOf(authPrefs.getBoolean("logged_in", false))

private fun hasAcceptedAgreement(hasAcceptedAgreementState: MutableState<Boolean>): Boolean =
    hasAcceptedAgreementState.value

internal fun setHasAcceptedAgreement(hasAcceptedAgreementState: MutableState<Boolean>, value: Boolean) {
    hasAcceptedAgreementState.value = value
}

internal fun createHasAcceptedAgreementState(authPrefs: SharedPreferences): MutableState<Boolean> =
    mutableStateOf(authPrefs.getBoolean("agreement_accepted", false))

/**
 * Writes the preference and then the state. The state change turns postSplashRoute into home and
 * lets held push requests through.
 */
internal fun onLoginSucceeded(
    authPrefs: SharedPreferences,
    isLoggedInState: MutableState<Boolean>,
) {
    authPrefs.edit().putBoolean("logged_in", true).apply()
    setLoggedIn(isLoggedInState, true)
}

/**
 * Also clears pending push navigation, so a request received in the old session is not opened
 * after the next login.
 */
internal fun onLoggedOut(
    authPrefs: SharedPreferences,
    isLoggedInState: MutableState<Boolean>,
) {
    authPrefs.edit().putBoolean("logged_in", false).apply()
    setLoggedIn(isLoggedInState, false)
    PushNavigationManager.clearPending()
}

/**
 * Plain constructor helpers with the same arguments as the creator lambdas given to
 * singleViewModelFactory in AppNavigation.
 */
internal fun createPhoneLoginViewModel(authRepository: AuthRepository): PhoneLoginViewModel =
    PhoneLoginViewModel(authRepository)

internal fun createEmailLoginViewModel(authRepository: AuthRepository): EmailLoginViewModel =
    EmailLoginViewModel(authRepository)

internal fun createResetPasswordViewModel(authRepository: AuthRepository): ResetPasswordViewModel =
    ResetPasswordViewModel(authRepository)

internal fun createBindAccountViewModel(authRepository: AuthRepository): BindAccountViewModel =
    BindAccountViewModel(authRepository)

internal fun createMyPageViewModel(authRepository: AuthRepository): MyPageViewModel =
    MyPageViewModel(authRepository)

internal fun createChangePasswordViewModel(authRepository: AuthRepository): ChangePasswordViewModel =
    ChangePasswordViewModel(authRepository)

internal fun createDeleteAccountViewModel(authRepository: AuthRepository): DeleteAccountViewModel =
    DeleteAccountViewModel(authRepository)

internal fun createPhoneEmailViewModel(authRepository: AuthRepository): PhoneEmailViewModel =
    PhoneEmailViewModel(authRepository)

internal fun createMessageSettingsViewModel(userNotifyRepository: UserNotifyRepository): MessageSettingsViewModel =
    MessageSettingsViewModel(userNotifyRepository)

internal fun createHasEvaluatedNotificationPermissionState(): MutableState<Boolean> = mutableStateOf(false)

private fun hasEvaluatedNotificationPermissionOnLaunch(
    hasEvaluatedNotificationPermissionOnLaunchState: MutableState<Boolean>,
): Boolean = hasEvaluatedNotificationPermissionOnLaunchState.value

private fun setHasEvaluatedNotificationPermissionOnLaunch(
    hasEvaluatedNotificationPermissionOnLaunchState: MutableState<Boolean>,
    value: Boolean,
) {
    hasEvaluatedNotificationPermissionOnLaunchState.value = value
}

internal fun createShowNotificationPermissionDialogState(): MutableState<Boolean> = mutableStateOf(false)

private fun showNotificationPermissionDialog(showNotificationPermissionDialogState: MutableState<Boolean>): Boolean =
    showNotificationPermissionDialogState.value

private fun setShowNotificationPermissionDialog(
    showNotificationPermissionDialogState: MutableState<Boolean>,
    value: Boolean,
) {
    showNotificationPermissionDialogState.value = value
}

/**
 * Push binding happens inside the profile-load callback and only for a non-blank user id. A
 * profile without an id leaves push unbound.
 */
internal fun loadUserProfileAndNotifyPush(
    myPageViewModel: MyPageViewModel,
    pushService: PushService,
) {
    myPageViewModel.loadCurrentUserProfile { user ->
        if (user.id.isNotBlank()) {
            pushService.onUserAuthenticated(user.id)
        }
    }
}

internal fun createAgreementH5ViewModel(agreementRepository: AgreementRepository): AgreementH5ViewModel =
    AgreementH5ViewModel(agreementRepository)

internal fun createShowLatestAgreementConsentDialogState(): MutableState<Boolean> = mutableStateOf(false)

private fun showLatestAgreementConsentDialog(showLatestAgreementConsentDialogState: MutableState<Boolean>): Boolean =
    showLatestAgreementConsentDialogState.value

internal fun setShowLatestAgreementConsentDialog(
    showLatestAgreementConsentDialogState: MutableState<Boolean>,
    value: Boolean,
) {
    showLatestAgreementConsentDialogState.value = value
}

internal fun createIsCheckingLatestAgreementConsentState(): MutableState<Boolean> = mutableStateOf(false)

private fun isCheckingLatestAgreementConsent(isCheckingLatestAgreementConsentState: MutableState<Boolean>): Boolean =
    isCheckingLatestAgreementConsentState.value

internal fun setIsCheckingLatestAgreementConsent(
    isCheckingLatestAgreementConsentState: MutableState<Boolean>,
    value: Boolean,
) {
    isCheckingLatestAgreementConsentState.value = value
}

internal fun createDeviceViewModel(deviceRepository: DeviceRepository): DeviceViewModel =
    DeviceViewModel(deviceRepository)

/**
 * Adapts the repository to the (page, pageSize) fetch function AddDeviceViewModel takes.
 */
internal fun createAddDeviceViewModel(deviceRepository: DeviceRepository): AddDeviceViewModel =
    AddDeviceViewModel({ page, pageSize -> fetchProductPage(deviceRepository, page, pageSize) })

internal fun createAddDeviceProvisionViewModel(
    provisioningRepository: ProvisioningRepository,
    authRepository: AuthRepository,
    wifiHelper: WifiHelper,
): AddDeviceProvisionViewModel =
    AddDeviceProvisionViewModel(provisioningRepository, authRepository, wifiHelper)

internal fun createMessageViewModel(
    authRepository: AuthRepository,
    deviceRepository: DeviceRepository,
): MessageViewModel = MessageViewModel(authRepository, deviceRepository)

internal fun createDeviceSettingsViewModel(deviceRepository: DeviceRepository): DeviceSettingsViewModel =
    DeviceSettingsViewModel(deviceRepository)

internal fun createSharedDevicesViewModel(deviceRepository: DeviceRepository): SharedDevicesViewModel =
    SharedDevicesViewModel(deviceRepository)

private fun pendingPushRequest(pendingPushRequestState: State<PushNavigationRequest?>): PushNavigationRequest? =
    pendingPushRequestState.value

/**
 * Logs out on every layer. It clears the persisted flag and pending push first, starts Google
 * sign-out on the app scope without waiting, signs out of Facebook, updates push, resets each
 * ViewModel, and finally shows login. The popUpTo home inclusive removes home and everything above
 * it, so Back from login cannot reach signed-in screens.
 */
internal fun handleLogout(
    markLoggedOut: () -> Unit,
    appScope: CoroutineScope,
    facebookSignInManager: FacebookSignInManager,
    pushService: PushService,
    myPageViewModel: MyPageViewModel,
    deviceViewModel: DeviceViewModel,
    messageViewModel: MessageViewModel,
    sharedDevicesViewModel: SharedDevicesViewModel,
    changePasswordViewModel: ChangePasswordViewModel,
    phoneLoginViewModel: PhoneLoginViewModel,
    emailLoginViewModel: EmailLoginViewModel,
    resetPasswordViewModel: ResetPasswordViewModel,
    bindAccountViewModel: BindAccountViewModel,
    phoneEmailViewModel: PhoneEmailViewModel,
    deleteAccountViewModel: DeleteAccountViewModel,
    navController: NavHostController,
    googleSignInManager: GoogleSignInManager,
    clearAccountOnly: Boolean,
) {
    markLoggedOut()
    // The Google sign-out coroutine may finish after the navigation below; nothing here waits for
    // it.
    appScope.launch {
        handleLogout(googleSignInManager)
    }
    facebookSignInManager.logout()
    pushService.onUserLoggedOut()
    // 仅清除本地账号数据，不走退出登录流程
    if (clearAccountOnly) {
        // Account-only mode, used after account deletion and passed in as true, clears the profile
        // data; otherwise the profile ViewModel runs its logout.
        myPageViewModel.clearAccount()
    } else {
        myPageViewModel.logout()
    }
    deviceViewModel.clearState()
    messageViewModel.clearState()
    sharedDevicesViewModel.clearState()
    changePasswordViewModel.reset()
    phoneLoginViewModel.logout()
    emailLoginViewModel.logout()
    resetPasswordViewModel.reset()
    bindAccountViewModel.reset()
    phoneEmailViewModel.reset()
    deleteAccountViewModel.reset()
    // The target is phone_login for every region.
    navController.navigate("phone_login") {
        popUpTo("home") {
            inclusive = true
        }
    }
}

/**
 * Resetting the flag brings back the agreement dialog on splash at the next launch; logout then
 * sends the user to login.
 */
internal fun onLatestAgreementDeclined(
    authPrefs: SharedPreferences,
    handleLogout: (Boolean) -> Unit,
    hasAcceptedAgreementState: MutableState<Boolean>,
) {
    authPrefs.edit().putBoolean("agreement_accepted", false).apply()
    setHasAcceptedAgreement(hasAcceptedAgreementState, false)
    handleLogout(false)
}

/**
 * Records acceptance, closes the dialog and returns to home. popUpTo home (not inclusive) with
 * launchSingleTop pops everything above home, such as the privacy policy page the check opened,
 * and keeps the existing home entry.
 */
internal fun onLatestAgreementAccepted(
    authPrefs: SharedPreferences,
    navController: NavHostController,
    hasAcceptedAgreementState: MutableState<Boolean>,
    showLatestAgreementConsentDialogState: MutableState<Boolean>,
) {
    authPrefs.edit().putBoolean("agreement_accepted", true).apply()
    setHasAcceptedAgreement(hasAcceptedAgreementState, true)
    setShowLatestAgreementConsentDialog(showLatestAgreementConsentDialogState, false)
    navController.navigate("home") {
        popUpTo("home") {
            inclusive = false
        }
        launchSingleTop = true
    }
}

/**
 * Example: two resumes in quick succession. The first sets checking to true and launches; the
 * second sees the flag and returns. The finally block clears the flag whether the check completes,
 * throws or is cancelled.
 */
internal fun checkLatestAgreement(
    appScope: CoroutineScope,
    isLoggedInState: MutableState<Boolean>,
    isCheckingLatestAgreementConsentState: MutableState<Boolean>,
    agreementRepository: AgreementRepository,
    authPrefs: SharedPreferences,
    navController: NavHostController,
    hasAcceptedAgreementState: MutableState<Boolean>,
    showLatestAgreementConsentDialogState: MutableState<Boolean>,
) {
    // 仅在已登录且没有进行中的检查时发起
    if (isLoggedIn(isLoggedInState) && !isCheckingLatestAgreementConsent(isCheckingLatestAgreementConsentState)) {
        // Set before launching, so a second call in the same frame is already refused.
        setIsCheckingLatestAgreementConsent(isCheckingLatestAgreementConsentState, true)
        appScope.launch {
            try {
                checkLatestAgreementConsent(
                    agreementRepository,
                    authPrefs,
                    navController,
                    hasAcceptedAgreementState,
                    showLatestAgreementConsentDialogState,
                    isCheckingLatestAgreementConsentState,
                )
            } finally {
                setIsCheckingLatestAgreementConsent(isCheckingLatestAgreementConsentState, false)
            }
        }
    }
}

/**
 * Phone-binding step after WeChat auth. On success it finishes login the way phone login does and
 * pops up to phone_login. Choosing email instead replaces bind_phone with bind_email.
 */
@Composable fun bindPhoneScreen(bindAccountViewModel: BindAccountViewModel, navController: NavController,
        loadCurrentUserProfileAndBindPush: () -> Unit, onLoginStateSaved: () -> Unit,
        myPageViewModel: MyPageViewModel, showEmailEntry: Boolean, scope: AnimatedContentScope, entry: NavBackStackEntry,
): Unit = BindPhoneScreen(viewModel = bindAccountViewModel, onBack = { navController.popBackStackSafely() },
        onPhoneBound = { onLoginStateSaved(); myPageViewModel.updatePhone(bindAccountViewModel.bindPhone); loadCurrentUserProfileAndBindPush(); bindAccountViewModel.reset()
        navController.navigate("home") { popUpTo("phone_login") { inclusive = true } } },
        onBindEmailClick = { navController.navigate("bind_email") { popUpTo("bind_phone") { inclusive = true } } },
        showEmailEntry)

/**
 * Registers the account, profile, settings and agreement routes, then calls the small overload for
 * the remaining info pages. Destinations read the shared ViewModels, and the destination helpers
 * below hold the navigation decisions.
 */
private fun NavGraphBuilder.myProfileGraph(navController: NavController, myPageViewModel: MyPageViewModel,
        changePasswordViewModel: ChangePasswordViewModel, deleteAccountViewModel: DeleteAccountViewModel,
        phoneEmailViewModel: PhoneEmailViewModel, agreementH5ViewModel: AgreementH5ViewModel,
        phoneLoginViewModel: PhoneLoginViewModel, emailLoginViewModel: EmailLoginViewModel,
        resetPasswordViewModel: ResetPasswordViewModel, bindAccountViewModel: BindAccountViewModel,
        deviceViewModel: DeviceViewModel, messageSettingsViewModel: MessageSettingsViewModel,
        messageViewModel: MessageViewModel, sharedDevicesViewModel: SharedDevicesViewModel,
        pushService: PushService, selectedLanguageTagProvider: () -> String, onLanguageSelected: (String) -> Unit,
        selectedRegionProvider: () -> LoginRegion, onRegionSelected: (LoginRegion) -> Unit,
        isLoggedIn: () -> Boolean, onAgreementRevoked: () -> Unit,
        showLatestAgreementConsentDialog: () -> Boolean, onLatestAgreementConsentDialogShown: () -> Unit,
        onLatestAgreementConsented: () -> Unit, onLogoutRequested: (Boolean) -> Unit,
        showDomesticHiddenEntries: Boolean,
) {
    composable("account_settings") { entry -> accountSettingsDestination(myPageViewModel,
        navController, phoneEmailViewModel, changePasswordViewModel, onLogoutRequested,
        selectedRegionProvider, entry)
    }
    composable("change_password") { entry -> changePasswordDestination(changePasswordViewModel,
        navController, entry)
    }
    composable("phone_number") { entry -> phoneNumberDestination(myPageViewModel, navController, phoneEmailViewModel,
        entry)
    }
    composable("change_phone") { entry -> changePhoneDestination(phoneEmailViewModel, navController,
        myPageViewModel, entry)
    }
    emailBindRoute(phoneEmailViewModel, navController, myPageViewModel)
    emailBoundRoute(myPageViewModel, phoneEmailViewModel, navController)
    thirdPartyAccountsRoute(myPageViewModel, navController)
    deleteAccountRoute(deleteAccountViewModel, navController, onLogoutRequested)
    languageSelectionRoute(selectedLanguageTagProvider, onLanguageSelected = onLanguageSelected, navController = navController)
    regionSelectionRoute(selectedRegionProvider, onRegionSelected = onRegionSelected,
        navController)
    // Message settings share the same ViewModel that AppNavigation refreshes at launch and on each
    // resume.
    composable("message_settings") { entry ->
        MessageSettingsEntry(messageSettingsViewModel, navController, this, entry) }
    composable("about_app") { entry -> AboutEntry(navController, this, entry)
    }
    // This is the only route given the latest-agreement consent flags, so that dialog is shown
    // from this screen alone, and only on the current entry: a policy page still leaving must not
    // take the flag from the one the check opened.
    composable("privacy_policy") { entry ->
        PrivacyPolicyEntry(agreementH5ViewModel, navController, isLoggedIn,
            showLatestAgreementConsentDialog() && entry == navController.currentBackStackEntry, onAgreementRevoked, onLatestAgreementConsentDialogShown, onLatestAgreementConsented, this, entry)
    }
    composable("user_agreement") { entry ->
        UserAgreementEntry(agreementH5ViewModel, navController, isLoggedIn, onAgreementRevoked, this, entry)
    }
    composable("personal_info_collection") { entry ->
        PersonalInfoCollectionEntry(agreementH5ViewModel, navController, this, entry)
    }
    // third_party_info_sharing, user_experience_improvement and app_permission_management.
    myProfileGraph(navController, agreementH5ViewModel)
}

// Composable destinations of the profile graph and the click handlers they build.
@Composable
internal fun AnimatedContentScope.accountSettingsDestination(
    myPageViewModel: MyPageViewModel,
    navController: NavController,
    phoneEmailViewModel: PhoneEmailViewModel,
    changePasswordViewModel: ChangePasswordViewModel,
    onLogoutRequested: (Boolean) -> Unit,
    selectedRegionProvider: () -> LoginRegion,
    backStackEntry: NavBackStackEntry,
) {
    // These click lambdas are built on every composition and read profile state only when clicked.
    val onBack: () -> Unit = { navController.popBackStackSafely() }
    val onPhoneNumber = { navController.navigate("phone_number") }
    // Whether an email is bound is read at click time: a non-empty email opens email_bound,
    // otherwise email_bind. The phone/email ViewModel is reset first in both cases.
    val onEmail = {
        val isBound = myPageViewModel.uiState.value.user.email.isNotEmpty()
        phoneEmailViewModel.reset()
        navController.navigate(if (isBound) "email_bound" else "email_bind")
    }
    val onThirdPartyAccounts = { navController.navigate("third_party_accounts") }
    val onChangePassword = {
        val user = myPageViewModel.uiState.value.user
        val account = user.email.ifBlank { user.phone }
        val accountType = if (user.email.isNotBlank()) "email" else "phone"
        changePasswordViewModel.reset()
        changePasswordViewModel.updateUserKey(account, accountType)
        navController.navigate("change_password")
    }
    val onDeleteAccount = { navController.navigate("delete_account") }
    val onLogout = { onLogoutRequested(false) }
    AccountSettingsScreen(
        viewModel = myPageViewModel,
        onBack = onBack,
        selectedRegion = selectedRegionProvider(),
        onPhoneNumber = onPhoneNumber,
        onEmail = onEmail,
        onThirdPartyAccounts = onThirdPartyAccounts,
        onChangePassword = onChangePassword,
        onDeleteAccount = onDeleteAccount,
        onLogout = onLogout,
    )
}

@Composable
internal fun AnimatedContentScope.changePasswordDestination(
    changePasswordViewModel: ChangePasswordViewModel,
    navController: NavController,
    backStackEntry: NavBackStackEntry,
) {
    val onBack: () -> Unit = { navController.popBackStackSafely() }
    val onDone: () -> Unit = { navController.popBackStackSafely() }
    ChangePasswordScreen(viewModel = changePasswordViewModel, onBack = onBack, onDone = onDone)
}

@Composable
internal fun AnimatedContentScope.phoneNumberDestination(
    myPageViewModel: MyPageViewModel,
    navController: NavController,
    phoneEmailViewModel: PhoneEmailViewModel,
    backStackEntry: NavBackStackEntry,
) {
    // Collected, so the shown number updates after change_phone writes a new one to the profile.
    val phone = myPageViewModel.uiState.collectAsState().value.user.phone
    val onBack: () -> Unit = { navController.popBackStackSafely() }
    val onChangePhone = {
        phoneEmailViewModel.reset()
        navController.navigate("change_phone")
    }
    PhoneNumberScreen(phone = phone, onBack = onBack, onChangePhone = onChangePhone)
}

@Composable
internal fun AnimatedContentScope.changePhoneDestination(
    phoneEmailViewModel: PhoneEmailViewModel,
    navController: NavController,
    myPageViewModel: MyPageViewModel,
    backStackEntry: NavBackStackEntry,
) {
    val onBack: () -> Unit = { navController.popBackStackSafely() }
    // Copies the new phone into the profile before resetting the ViewModel, then pops back to
    // phone_number.
    val onDone: () -> Unit = {
        myPageViewModel.updatePhone(phoneEmailViewModel.uiState.value.phone)
        phoneEmailViewModel.reset()
        navController.popBackStackSafely()
    }
    ChangePhoneScreen(
        viewModel = phoneEmailViewModel,
        onBack = onBack,
        onDone = onDone,
    )
}
