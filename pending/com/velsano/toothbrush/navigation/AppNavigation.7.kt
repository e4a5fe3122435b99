package com.velsano.toothbrush.navigation

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velsano.toothbrush.R
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.MessageViewModel
import com.velsano.toothbrush.ui.home.HomeScreen
import com.velsano.toothbrush.ui.my.MyPageViewModel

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
    // Collected as state so the unread-messages flag passed to the home screen updates when the
    // message view model emits.
    val messageUiState by messageViewModel.uiState.collectAsState()
    // Keyed on Unit, so the consent check runs once each time this content enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        checkLatestAgreementConsent()
    }
    // Device callbacks load the device into the settings view model before navigating, so the next
    // screen opens with that device already requested. Article titles are passed through
    // Uri.encode so slashes or spaces cannot split the route.
    HomeScreen(
        myPageViewModel = myPageViewModel,
        deviceViewModel = deviceViewModel,
        hasUnreadMessages = messageUiState.hasUnreadMessages,
        onNavigateToAccountSettings = { navController.navigate("account_settings") },
        onNavigateToSharedDevices = { navController.navigate("shared_devices") },
        onNavigateToVoiceSettings = { navController.navigate("voice_settings") },
        onNavigateToRegionSelection = { navController.navigate("region_selection") },
        onNavigateToLanguageSelection = { navController.navigate("language_selection") },
        onNavigateToAboutApp = { navController.navigate("about_app") },
        onNavigateToAddDeviceQr = { navController.navigate("add_device_qr") },
        onNavigateToMessages = {
            navController.navigate("messages")
        },
        onDeviceSelected = { device ->
            deviceSettingsViewModel.loadDevice(device, forceRefresh = false)
            navController.navigate(Routes.deviceDetail(device.id))
        },
        onDeviceSharingSelected = { device ->
            deviceSettingsViewModel.loadDevice(device)
            navController.navigate("device_sharing")
        },
        onArticleSelected = { articleTitle ->
            navController.navigate("article_detail/${Uri.encode(articleTitle)}")
        },
        onLogout = {
            handleLogout(false)
        },
        isLoading = false,
        isRefreshing = false,
    )

    // The dialog stays up only while this shared flag is true. Dismissing it clears the flag; the
    // settings button hands the same flag to openNotificationSettings.
    if (showNotificationPermissionDialog.value) {
        AlertDialog(
            onDismissRequest = { showNotificationPermissionDialog.value = false },
            confirmButton = {
                TextButton(onClick = { openNotificationSettings(context, showNotificationPermissionDialog) }) {
                    Text(stringResource(R.string.notification_permission_settings))
                }
            },
            dismissButton = {
                NotificationDialogDismissButton(showNotificationPermissionDialog)
            },
            title = { Text(stringResource(R.string.notification_permission_title)) },
            text = { Text(stringResource(R.string.notification_permission_message)) },
        )
    }
}
