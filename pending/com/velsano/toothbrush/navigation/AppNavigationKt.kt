package com.velsano.toothbrush.navigation

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velsano.toothbrush.data.network.AgreementRepository
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.data.network.UserNotifyRepository
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.data.provisioning.ProvisioningRepository
import com.velsano.toothbrush.data.provisioning.WifiHelper
import com.velsano.toothbrush.i18n.AppLocalizer
import com.velsano.toothbrush.push.PushNavigationManager
import com.velsano.toothbrush.push.PushNavigationRequest
import com.velsano.toothbrush.push.PushService
import com.velsano.toothbrush.settings.LanguagePreferenceStore
import com.velsano.toothbrush.ui.device.AddDeviceProvisionViewModel
import com.velsano.toothbrush.ui.device.AddDeviceViewModel
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.MessageViewModel
import com.velsano.toothbrush.ui.device.SharedDevicesViewModel
import com.velsano.toothbrush.ui.login.BindAccountViewModel
import com.velsano.toothbrush.ui.login.EmailLoginViewModel
import com.velsano.toothbrush.ui.login.FacebookSignInManager
import com.velsano.toothbrush.ui.login.GoogleSignInManager
import com.velsano.toothbrush.ui.login.LoginRegion
import com.velsano.toothbrush.ui.login.PhoneLoginViewModel
import com.velsano.toothbrush.ui.login.ResetPasswordViewModel
import com.velsano.toothbrush.ui.my.AgreementH5ViewModel
import com.velsano.toothbrush.ui.my.ChangePasswordViewModel
import com.velsano.toothbrush.ui.my.DeleteAccountViewModel
import com.velsano.toothbrush.ui.my.MessageSettingsViewModel
import com.velsano.toothbrush.ui.my.MyPageViewModel
import com.velsano.toothbrush.ui.my.PhoneEmailViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * AppNavigation 使用的状态读写、回调以及 ViewModel 工厂。
 */
private fun currentBackStackEntry(currentBackStackEntryState: State<NavBackStackEntry?>): NavBackStackEntry? =
    currentBackStackEntryState.value

/**
 * Seeded once from the store. Later changes go through onLanguageTagChanged, which updates both
 * the state and the store.
 */
internal fun createSelectedLanguageTagState(languagePreferenceStore: LanguagePreferenceStore): MutableState<String> =
    mutableStateOf(languagePreferenceStore.getSelectedLanguageTag())

internal fun createSelectedRegionNameState(
    regionPrefs: SharedPreferences,
    selectedLanguageTagState: MutableState<String>,
): MutableState<String> {
    // A saved region always wins. The language-based default applies only when "selected_region"
    // has never been written.
    val storedRegionName = regionPrefs.getString("selected_region", null)
    // 未保存过地区时，按当前语言推断默认地区
    val defaultRegionName = LoginRegion.forLanguageTag(selectedLanguageTagState.value).name
    return mutableStateOf(storedRegionName ?: defaultRegionName)
}

internal fun selectedRegion(selectedRegionNameState: MutableState<String>): LoginRegion =
    selectedRegionFromName(selectedRegionNameState.value)

internal fun onLanguageTagChanged(
    selectedLanguageTagState: MutableState<String>,
    languagePreferenceStore: LanguagePreferenceStore,
    selectedRegionProvider: () -> LoginRegion,
    pushService: PushService,
    languageTag: String,
) {
    // Compared before the assignment below; reading it afterwards would always give false and push
    // would never hear of a language change.
    val languageChanged = selectedLanguageTagState.value != languageTag
    selectedLanguageTagState.value = languageTag
    AppLocalizer.setLanguageTag(languageTag)
    languagePreferenceStore.saveSelectedLanguageTag(languageTag)
    // The endpoint depends on both region and language, so it is rebuilt on every call, even when
    // the tag is unchanged. Only the push notice is skipped for a repeated tag.
    ApiClient.setEndpointConfig(serviceEndpointConfigFor(selectedRegionProvider(), languageTag))
    if (languageChanged) {
        // Only a real change of tag reaches push; saving and the endpoint update still run for the
        // same tag.
        pushService.onLanguageChanged()
    }
}

internal fun onRegionSelected(
    selectedRegionNameState: MutableState<String>,
    regionPrefs: SharedPreferences,
    selectedLanguageTagState: MutableState<String>,
    region: LoginRegion,
) {
    selectedRegionNameState.value = region.name
    regionPrefs.edit().putString("selected_region", region.name).apply()
    // The endpoint uses the current language tag. Unlike a language change, a region change does
    // not notify push.
    ApiClient.setEndpointConfig(serviceEndpointConfigFor(region, selectedLanguageTagState.value))
}

private fun isLoggedIn(isLoggedInState: MutableState<Boolean>): Boolean = isLoggedInState.value

private fun setLoggedIn(isLoggedInState: MutableState<Boolean>, value: Boolean) {
    isLoggedInState.value = value
}

/**
 * A missing key counts as logged out, so a fresh install starts at login.
 */
internal fun createLoggedInState(authPrefs: SharedPreferences): MutableState<Boolean> =
    mutableStateOf(authPrefs.getBoolean("logged_in", false))

private fun hasAcceptedAgreement(hasAcceptedAgreementState: MutableState<Boolean>): Boolean =
    hasAcceptedAgreementState.value

internal fun setHasAcceptedAgreement(hasAcceptedAgreementState: MutableState<Boolean>, value: Boolean) {
    hasAcceptedAgreementState.value = value
}

/**
 * A missing key counts as not accepted.
 */
internal fun createHasAcceptedAgreementState(authPrefs: SharedPreferences): MutableState<Boolean> =
    mutableStateOf(authPrefs.getBoolean("agreement_accepted", false))

internal fun onLoginSucceeded(
    authPrefs: SharedPreferences,
    isLoggedInState: MutableState<Boolean>,
) {
    // apply() writes to disk asynchronously, while the state flips at once. createLoggedInState
    // reads the same "logged_in" key on the next launch.
    authPrefs.edit().putBoolean("logged_in", true).apply()
    setLoggedIn(isLoggedInState, true)
}

internal fun onLoggedOut(
    authPrefs: SharedPreferences,
    isLoggedInState: MutableState<Boolean>,
) {
    // Cleared on disk and in memory together, so a restart does not bring back the logged-in
    // state.
    authPrefs.edit().putBoolean("logged_in", false).apply()
    setLoggedIn(isLoggedInState, false)
    // Pending push navigation is dropped on logout, together with the logged-in flag.
    PushNavigationManager.clearPending()
}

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

/**
 * Not persisted: starts false on every launch, so the permission check can run again in each
 * session.
 */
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

internal fun createAddDeviceViewModel(deviceRepository: DeviceRepository): AddDeviceViewModel =
    AddDeviceViewModel({ deviceId, deviceName -> deviceRepository.addDevice(deviceId, deviceName) })

internal fun createAddDeviceProvisionViewModel(
    provisioningRepository: ProvisioningRepository,
    authRepository: AuthRepository,
    wifiHelper: WifiHelper,
): AddDeviceProvisionViewModel =
    AddDeviceProvisionViewModel(provisioningRepository, authRepository.getCurrentUserId(), wifiHelper)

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
    // The logged-in flag flips first. The rest of the cleanup then runs while the UI already sees
    // a logged-out user.
    markLoggedOut()
    // Google sign-out is launched and not awaited, so the steps below and the navigation can
    // finish before it does.
    appScope.launch {
        googleSignInManager.signOut()
    }
    facebookSignInManager.logout()
    pushService.onUserLoggedOut()
    // 仅清除本地账号数据，不走退出登录流程
    if (clearAccountOnly) {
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
    // Popping "home" inclusively removes the logged-in screens from the back stack, so Back from
    // login cannot return to them.
    navController.navigate("phone_login") {
        popUpTo("home") {
            inclusive = true
        }
    }
}

internal fun onLatestAgreementDeclined(
    authPrefs: SharedPreferences,
    handleLogout: (Boolean) -> Unit,
    hasAcceptedAgreementState: MutableState<Boolean>,
) {
    // The flag is cleared before the full logout (false means logout, not just clearing the
    // account), so the next login meets the agreement as not accepted.
    authPrefs.edit().putBoolean("agreement_accepted", false).apply()
    setHasAcceptedAgreement(hasAcceptedAgreementState, false)
    handleLogout(false)
}

internal fun onLatestAgreementAccepted(
    authPrefs: SharedPreferences,
    navController: NavHostController,
    hasAcceptedAgreementState: MutableState<Boolean>,
    showLatestAgreementConsentDialogState: MutableState<Boolean>,
) {
    authPrefs.edit().putBoolean("agreement_accepted", true).apply()
    setHasAcceptedAgreement(hasAcceptedAgreementState, true)
    setShowLatestAgreementConsentDialog(showLatestAgreementConsentDialogState, false)
    // Not inclusive with launchSingleTop, so an existing "home" entry is reused and screens above
    // it are dropped, with no second copy of home.
    navController.navigate("home") {
        popUpTo("home") {
            inclusive = false
        }
        launchSingleTop = true
    }
}

internal fun checkLatestAgreementConsent(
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
        // Set before the coroutine starts, so a second call while a check is running returns early
        // instead of starting a parallel request.
        setIsCheckingLatestAgreementConsent(isCheckingLatestAgreementConsentState, true)
        appScope.launch {
            try {
                if (agreementRepository.requiresLatestAgreementConsent()) {
                    // Written to prefs as well as to state, so the key "agreement_accepted" reads
                    // false after a restart too until the user accepts again.
                    authPrefs.edit().putBoolean("agreement_accepted", false).apply()
                    setHasAcceptedAgreement(hasAcceptedAgreementState, false)
                    setShowLatestAgreementConsentDialog(showLatestAgreementConsentDialogState, true)
                }
            } finally {
                // Reset in finally so a failed or cancelled request does not leave the flag stuck
                // at true, which would block every later check.
                setIsCheckingLatestAgreementConsent(isCheckingLatestAgreementConsentState, false)
            }
        }
    }
}
