package com.velsano.toothbrush.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.LoginRegion
import com.velsano.toothbrush.ui.my.AboutScreen
import com.velsano.toothbrush.ui.my.AgreementH5ViewModel
import com.velsano.toothbrush.ui.my.MessageSettingsScreen
import com.velsano.toothbrush.ui.my.MessageSettingsViewModel
import com.velsano.toothbrush.ui.my.PersonalInfoCollectionScreen
import com.velsano.toothbrush.ui.my.PrivacyPolicyScreen
import com.velsano.toothbrush.ui.my.UserAgreementScreen

/**
 * 地区选择完成：先回调所选地区，再通过 [popBackStackSafely] 返回上一页。
 */
private fun selectRegionAndReturn(
    onRegionSelected: (LoginRegion) -> Unit,
    navController: NavController,
    region: LoginRegion
) {
    // The region is handed over before the back stack changes, so the receiver already has it when
    // the previous page shows again.
    onRegionSelected(region)
    navController.popBackStackSafely()
}

/**
 * 地区选择页返回
 */
private fun returnFromRegionSelect(navController: NavController) {
    navController.popBackStackSafely()
}

@Composable
private fun MessageSettingsEntry(
    messageSettingsViewModel: MessageSettingsViewModel,
    navController: NavController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // collectAsState with no initial value needs a StateFlow. Each new uiState value recomposes
    // the screen.
    val state by messageSettingsViewModel.uiState.collectAsState()
    MessageSettingsScreen(
        onBack = { navController.popBackStackSafely() },
        state = state,
        onSwitchChange = messageSettingsViewModel::setPushSwitch,
        onPushItemSwitchChange = messageSettingsViewModel::setPushItemSwitch,
        onDeviceItemSwitchChange = messageSettingsViewModel::setDeviceItemSwitch,
        onAppItemSwitchChange = messageSettingsViewModel::setAppItemSwitch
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
 * The consent dialog flag is owned by the caller and passed down. The screen reports shown and
 * consented events back through the callbacks.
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

@Composable
private fun UserAgreementEntry(
    agreementH5ViewModel: AgreementH5ViewModel,
    navController: NavController,
    isLoggedIn: () -> Boolean,
    onAgreementRevoked: () -> Unit,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Only the login flag and the revoke callback are passed, so this screen shows no
    // latest-agreement consent dialog.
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
