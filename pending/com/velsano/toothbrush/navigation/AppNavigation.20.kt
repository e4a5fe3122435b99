package com.velsano.toothbrush.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.FactoryResetScreen
import com.velsano.toothbrush.ui.device.FirmwareUpdateScreen
import com.velsano.toothbrush.ui.device.SharedDevicesScreen
import com.velsano.toothbrush.ui.device.SharedDevicesViewModel
import kotlinx.coroutines.launch

private fun NavGraphBuilder.sharedDevicesRoute(
    route: String,
    sharedDevicesViewModel: SharedDevicesViewModel,
    navController: NavController,
    deviceSettingsViewModel: DeviceSettingsViewModel,
) {
    composable(route = route) {
        // The device is loaded into the settings view model before navigating, so device_sharing
        // opens with it selected.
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

private fun NavGraphBuilder.firmwareUpdateRoute(
    route: String,
    deviceSettingsViewModel: DeviceSettingsViewModel,
    navController: NavController,
) {
    composable(route = route) {
        val isOwner = deviceSettingsViewModel.uiState.value.isOwner
        if (isOwner) {
            FirmwareUpdateScreen(
                viewModel = deviceSettingsViewModel,
                onBack = { navController.popBackStackSafely() },
                onDone = {
                    val returnedToDetail = navController.popBackStack(
                        route = "device_detail?deviceId={deviceId}&source={source}",
                        inclusive = false,
                    )
                    if (!returnedToDetail) {
                        // popBackStack returns false when the detail route is not on the back
                        // stack; the detail tab is then opened as a root tab instead.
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
                    factoryReset(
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

private suspend fun factoryReset(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    deviceViewModel: DeviceViewModel,
    context: android.content.Context,
    navController: NavController,
) {
    // Read before the reset runs, so the registration in effect before the call is used even if
    // the reset changes the UI state.
    val registration = deviceSettingsViewModel.uiState.value.registration
    val result = deviceSettingsViewModel.factoryReset()
    if (result.isSuccess) {
        // A null or blank serial number skips removing the paired device, but the success toast is
        // still shown.
        result.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { serialNo -> deviceViewModel.removeCurrentPairedDevice(serialNo) }
        Toast.makeText(context, "出厂重置成功", Toast.LENGTH_SHORT).show()
        // With a registration, forgetSharedRegistration handles what follows; the pop back to
        // DeviceMain happens only when there is none.
        registration?.let { forgetSharedRegistration(it, deviceViewModel, context) } ?: run {
            navController.popBackStackSafely(AppRoute.DeviceMain)
        }
    } else {
        // Falls back to a fixed message when the failure carries no message.
        val message = result.exceptionOrNull()?.message
            ?: "出厂重置失败,请确认硬件在线"
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}

private inline fun <reified VM : ViewModel> authViewModelFactory(
    crossinline creator: () -> VM,
): ViewModelProvider.Factory {
    return object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any class that VM cannot be assigned to throws IllegalArgumentException; creator
            // runs again on every create call.
            require(modelClass.isAssignableFrom(VM::class.java)) {
                "Unsupported ViewModel class: ${modelClass.name}"
            }
            return requireNotNull(modelClass.cast(creator()))
        }
    }
}

private fun Context.openAppNotificationSettings() {
    // The per-app notification settings page exists from API 26; older versions fall back to the
    // app details page.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
    } else {
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null),
        )
    }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // NEW_TASK is needed because this Context may not be an Activity.
    startActivity(intent)
}
