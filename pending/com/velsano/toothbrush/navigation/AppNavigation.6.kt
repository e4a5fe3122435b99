package com.velsano.toothbrush.navigation

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.push.PushService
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
import com.velsano.toothbrush.ui.login.PhoneLoginViewModel
import com.velsano.toothbrush.ui.login.ResetPasswordViewModel
import com.velsano.toothbrush.ui.my.AgreementH5ViewModel
import com.velsano.toothbrush.ui.my.ChangePasswordViewModel
import com.velsano.toothbrush.ui.my.DeleteAccountViewModel
import com.velsano.toothbrush.ui.my.MessageSettingsViewModel
import com.velsano.toothbrush.ui.my.MyPageViewModel
import com.velsano.toothbrush.ui.my.PhoneEmailViewModel
import com.velsano.toothbrush.ui.splash.SplashScreen

// Logs the user out (without an explicit user action) when the API reports an expired session.
@Composable
private fun sessionExpiryEffect(
    handleLogout: (Boolean) -> Unit
) {
    // Keyed on handleLogout, so the session-expiry handler is re-registered whenever a new logout
    // lambda arrives and never keeps calling an outdated one.
    DisposableEffect(handleLogout) {
        ApiClient.setSessionExpiredHandler {
            handleLogout(false)
        }
        onDispose {
            // The handler is set on ApiClient rather than held here, so clearing it on dispose
            // keeps expired-session reports from reaching a composition that has left.
            ApiClient.setSessionExpiredHandler(null)
        }
    }
}

@Composable
private fun lifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    pushService: PushService,
    messageSettingsViewModel: MessageSettingsViewModel,
    navController: NavHostController,
    checkLatestAgreementConsent: () -> Unit,
    showNotificationPermissionDialog: MutableState<Boolean>
) {
    // Only these four values restart the effect; checkLatestAgreementConsent and the dialog state
    // are not keys, so the observer keeps the instances it captured when it was added.
    DisposableEffect(lifecycleOwner, pushService, messageSettingsViewModel, navController) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    val pushState = pushService.state
                    // On resume this can only hide the permission dialog, once permission has been
                    // granted; showing it is left to notificationPermissionCheck.
                    if (pushState.pushConfigured && pushState.notificationsPermissionGranted) {
                        showNotificationPermissionDialog.setNotificationPermissionDialogShown(false)
                    }
                    messageSettingsViewModel.refresh()
                    // The agreement consent check runs on resume only while "home" is the current
                    // destination.
                    if (navController.currentBackStackEntry?.destination?.route.isRoute("home")) {
                        checkLatestAgreementConsent()
                    }
                }
            }
        // A newly added observer is brought up to the current lifecycle state, so if the owner is
        // already resumed, the ON_RESUME branch runs once straight away.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

/**
 * Unlike the resume observer, this both shows and hides the dialog, and refreshes message settings
 * whatever the push state.
 */
private fun notificationPermissionCheck(
    pushService: PushService,
    messageSettingsViewModel: MessageSettingsViewModel,
    showNotificationPermissionDialog: MutableState<Boolean>
) {
    val pushState = pushService.state
    // Only prompt when push is configured but notifications are not yet permitted.
    showNotificationPermissionDialog.setNotificationPermissionDialogShown(
        pushState.pushConfigured &&
            pushState.notificationsPermissionGranted.not()
    )
    messageSettingsViewModel.refresh()
}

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
    selectedRegionProvider: () -> String,
    handleRegionSelected: (String) -> Unit,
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
    // The route strings here must match the literals used in navigate and popUpTo, such as
    // "splash" and "home".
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
    loginGraph(
        navHost = navHost,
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
        handleRegionSelected = handleRegionSelected
    )
    navHost.composable(
        "home"
    ) { backStackEntry ->
        homeContent(
            messageViewModel = messageViewModel,
            checkLatestAgreementConsent = checkLatestAgreementConsent,
            myPageViewModel = myPageViewModel,
            deviceViewModel = deviceViewModel,
            navController = navController,
            deviceSettingsViewModel = deviceSettingsViewModel,
            handleLogout = handleLogout,
            showNotificationPermissionDialog = showNotificationPermissionDialog,
            context = context,
            scope = this,
            backStackEntry = backStackEntry
        )
    }
    // {articleTitle} is a path argument, so navigating needs a concrete title in its place.
    navHost.composable(
        "article_detail/{articleTitle}"
    ) { backStackEntry ->
        articleDetailContent(
            navController = navController,
            scope = this,
            backStackEntry = backStackEntry
        )
    }
    deviceGraph(
        navHost = navHost,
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
    myProfileGraph(
        navHost = navHost,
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
        selectedLanguageTagProvider = { selectedLanguageTagState.selectedLanguageTag() },
        handleLanguageSelected = handleLanguageSelected,
        selectedRegionProvider = selectedRegionProvider,
        handleRegionSelected = handleRegionSelected,
        handleSignOut = { authRepository.signOut() },
        handleAgreementRevoked = handleAgreementRevoked,
        showLatestAgreementConsentDialog =
            showLatestAgreementConsentDialog.isLatestAgreementConsentDialogShown(),
        hideLatestAgreementConsentDialog = {
            showLatestAgreementConsentDialog.hideLatestAgreementConsentDialog()
        },
        handleLatestAgreementConsented = handleLatestAgreementConsented,
        handleLogout = handleLogout,
        showDomesticHiddenEntries = showDomesticHiddenEntries
    )
}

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
    // The overlay stays up until the agreement has been accepted, which onAgreementAccepted
    // records in both prefs and state.
    SplashScreen(
        showOverlay = !hasAcceptedAgreement.isAgreementAccepted(),
        onPostSplash = remember(navController, postSplashRoute) {
            {
                navController.navigate(postSplashRoute) {
                    // Removing "splash" from the back stack keeps Back from returning to the
                    // splash screen after the move to postSplashRoute.
                    popUpTo("splash") { inclusive = true }
                    // If both the post-splash and the agreement-accepted paths fire, the second
                    // navigate reuses the top entry instead of stacking a duplicate.
                    launchSingleTop = true
                }
            }
        },
        onExit = remember(context) {
            { (context as? Activity)?.finish() }
        },
        onAgreementAccepted = remember(authPrefs, hasAcceptedAgreement, navController, postSplashRoute) {
            {
                // The flag is written before state changes and navigation; apply() writes to disk
                // in the background, but later reads of authPrefs already see the new value.
                authPrefs.edit().putBoolean("agreement_accepted", true).apply()
                hasAcceptedAgreement.setAgreementAccepted(true)
                navController.navigate(postSplashRoute) {
                    popUpTo("splash") { inclusive = true }
                    launchSingleTop = true
                }
            }
        },
        onUserAgreementClick = remember(navController) {
            {
                // The agreement pages are pushed on top of splash, so Back from them returns to
                // the splash screen with its overlay.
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
