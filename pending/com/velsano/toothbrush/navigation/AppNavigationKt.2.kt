package com.velsano.toothbrush.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.velsano.toothbrush.push.PushService
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.MessageViewModel
import com.velsano.toothbrush.ui.device.SharedDevicesViewModel
import com.velsano.toothbrush.ui.login.BindAccountViewModel
import com.velsano.toothbrush.ui.login.BindPhoneScreen
import com.velsano.toothbrush.ui.login.EmailLoginViewModel
import com.velsano.toothbrush.ui.login.LoginRegion
import com.velsano.toothbrush.ui.login.PhoneLoginViewModel
import com.velsano.toothbrush.ui.login.ResetPasswordViewModel
import com.velsano.toothbrush.ui.my.AgreementH5ViewModel
import com.velsano.toothbrush.ui.my.ChangePasswordViewModel
import com.velsano.toothbrush.ui.my.DeleteAccountViewModel
import com.velsano.toothbrush.ui.my.MessageSettingsViewModel
import com.velsano.toothbrush.ui.my.MyPageViewModel
import com.velsano.toothbrush.ui.my.PhoneEmailViewModel

@Composable fun bindPhoneScreen(bindAccountViewModel: BindAccountViewModel, navController: NavController,
        loadCurrentUserProfileAndBindPush: () -> Unit, onLoginStateSaved: () -> Unit,
        myPageViewModel: MyPageViewModel, showEmailEntry: Boolean, scope: AnimatedContentScope, entry: NavBackStackEntry,
): Unit = BindPhoneScreen(viewModel = bindAccountViewModel, onBack = { popBackStackSafely(navController) },
        onBindPhoneClick = { onLoginStateSaved(); myPageViewModel.updatePhone(bindAccountViewModel.bindPhone); loadCurrentUserProfileAndBindPush(); bindAccountViewModel.reset()
        navController.navigate("home") { popUpTo("phone_login") { inclusive = true } } },
        onBindEmailClick = { navController.navigate("bind_email") { popUpTo("bind_phone") { inclusive = true } } },
        showEmailEntry)

/**
 * Registers the profile, settings and agreement routes. Each route string must match the literal
 * passed to navigate elsewhere. Every destination receives its AnimatedContentScope (this) and its
 * back stack entry.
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
        showLatestAgreementConsentDialog: Boolean, onLatestAgreementConsentDialogShown: () -> Unit,
        onLatestAgreementConsented: () -> Unit, onLogoutRequested: (Boolean) -> Unit,
        showDomesticHiddenEntries: Boolean,
) {
    composable("account_settings") { entry -> accountSettingsScreen(myPageViewModel,
        navController, phoneEmailViewModel, changePasswordViewModel, onLogoutRequested,
        selectedRegionProvider, this, entry)
    }
    composable("change_password") { entry -> changePasswordScreen(changePasswordViewModel,
        navController, this, entry)
    }
    composable("phone_number") { entry -> phoneNumberScreen(myPageViewModel, navController, phoneEmailViewModel,
        this, entry)
    }
    composable("change_phone") { entry -> changePhoneScreen(phoneEmailViewModel, navController,
        myPageViewModel, this, entry)
    }
    composable("email_bind") { entry -> emailBindScreen(phoneEmailViewModel, navController, myPageViewModel,
        this, entry)
    }
    composable("email_bound") { entry -> emailBoundScreen(myPageViewModel, phoneEmailViewModel, navController,
        this, entry)
    }
    composable("third_party_accounts") { entry ->
        thirdPartyAccountsScreen(myPageViewModel, navController, this, entry) }
    // Deleting the account reuses onLogoutRequested, so logout after deletion follows the same
    // path as a normal logout.
    composable("delete_account") { entry -> deleteAccountScreen(deleteAccountViewModel,
        navController, onLogoutRequested, scope = this, entry = entry)
    }
    composable("language_selection") { entry ->
        languageSelectionScreen(selectedLanguageTagProvider, onLanguageSelected = onLanguageSelected, navController = navController, scope = this, entry = entry)
    }
    composable("region_selection") { entry ->
        regionSelectionScreen(selectedRegionProvider, onRegionSelected = onRegionSelected,
            navController, this, entry)
    }
    composable("message_settings") { entry ->
        messageSettingsScreen(messageSettingsViewModel, navController, this, entry) }
    composable("about_app") { entry -> aboutAppScreen(navController, this, entry)
    }
    // This is the only route given the latest-agreement consent flags, so that dialog is shown
    // from this screen alone.
    composable("privacy_policy") { entry ->
        privacyPolicyScreen(agreementH5ViewModel, navController, isLoggedIn,
            showLatestAgreementConsentDialog, onAgreementRevoked, onLatestAgreementConsentDialogShown, onLatestAgreementConsented, this, entry)
    }
    // Revoking the user agreement reports through the same onAgreementRevoked callback as the
    // privacy policy.
    composable("user_agreement") { entry ->
        userAgreementScreen(agreementH5ViewModel, navController, isLoggedIn, onAgreementRevoked, this, entry)
    }
    composable("personal_info_collection") { entry ->
        personalInfoCollectionScreen(agreementH5ViewModel, navController, this, entry)
    }
    composable("third_party_info_sharing") { entry ->
        thirdPartyInfoSharingScreen(agreementH5ViewModel, navController, this, entry)
    }
    composable("user_experience_improvement") { entry ->
        userExperienceImprovementScreen(navController, this, entry)
    }
    composable("app_permission_management") { entry ->
        appPermissionManagementScreen(agreementH5ViewModel, navController, this, entry)
    }
}
