package com.velsano.toothbrush.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.velsano.toothbrush.data.network.AgreementH5Type
import com.velsano.toothbrush.ui.device.DeviceLegalInfoScreen
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceSharingScreen
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.VoiceSettingsScreen
import com.velsano.toothbrush.ui.my.AgreementH5Screen
import com.velsano.toothbrush.ui.my.AgreementH5ViewModel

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
    // Only owners see this screen. The flag is read when this composes, so the check follows
    // whatever state is current at that moment.
    if (deviceSettingsViewModel.uiState.value.isOwner) {
        val context = LocalContext.current
        // Remembering the callbacks keeps the same lambda instances across recompositions, so the
        // screen is not handed new parameters each time.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStackSafely() } }
        val onUserAgreement: () -> Unit = remember(navController) {
            { navController.navigate("device_legal_user_agreement") }
        }
        val onPrivacyPolicy: () -> Unit = remember(navController) {
            { navController.navigate("device_legal_privacy_policy") }
        }
        // Keyed on every value the lambda captures, so a changed view model, context or controller
        // rebuilds it instead of leaving it holding stale references.
        val onLegalEvent: suspend () -> Unit = remember(deviceSettingsViewModel, deviceViewModel, context, navController) {
            { deviceLegalAction(deviceSettingsViewModel, deviceViewModel, context, navController) }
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
    if (deviceSettingsViewModel.uiState.value.isOwner) {
        AgreementH5Screen(
            type = AgreementH5Type.DEVICE_EULA,
            viewModel = agreementH5ViewModel,
            onBack = remember(navController) { { navController.popBackStackSafely() } },
            showActions = false
        )
    } else {
        // LaunchedEffect(Unit) pops once when this branch enters composition. Calling
        // popBackStackSafely directly in the body would run it again on every recomposition.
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
    if (deviceSettingsViewModel.uiState.value.isOwner) {
        AgreementH5Screen(
            type = AgreementH5Type.DEVICE_PRIVACY_POLICY,
            viewModel = agreementH5ViewModel,
            onBack = remember(navController) { { navController.popBackStackSafely() } },
            showActions = false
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
    // Unlike the sibling routes, this one has no isOwner check, so any user reaching the route
    // sees the screen.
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
    // Same owner gate as the legal routes. A non-owner is popped back instead of seeing the
    // sharing screen.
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
