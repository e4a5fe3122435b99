package com.velsano.toothbrush.navigation

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.velsano.toothbrush.data.network.AgreementRepository
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.data.network.TokenManager
import com.velsano.toothbrush.data.network.UserNotifyRepository
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.data.provisioning.ProvisioningRepository
import com.velsano.toothbrush.data.provisioning.WifiHelper
import com.velsano.toothbrush.i18n.AppLocalizer
import com.velsano.toothbrush.push.PushNavigationManager
import com.velsano.toothbrush.push.PushPreferenceStore
import com.velsano.toothbrush.push.PushService
import com.velsano.toothbrush.push.PushTransparentMessageManager
import com.velsano.toothbrush.push.createPushGateway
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

// Root navigation: remembers the sign-in, push and ViewModel state, creates each ViewModel
// through its factory, starts the app-wide effects and hosts the graph from the splash route.
@Composable
fun AppNavigation() {
    val showDomesticHiddenEntries = true
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val authPrefs = remember(context) {
        context.getSharedPreferences("auth_state_prefs", Context.MODE_PRIVATE)
    }
    val regionPrefs = remember(context) {
        context.getSharedPreferences("region_preferences", Context.MODE_PRIVATE)
    }
    val languagePreferenceStore = remember(context) {
        LanguagePreferenceStore(context.applicationContext)
    }
    // rememberSaveable keeps the tag across configuration changes and saved-state restore. The
    // store is read only when nothing was saved.
    val selectedLanguageTagState = rememberSaveable {
        languageTagState(languagePreferenceStore)
    }
    // Must come after the language state, because the default region is derived from it.
    val selectedRegionNameState = rememberSaveable {
        regionNameState(regionPrefs, selectedLanguageTagState)
    }
    // Keyed on the state object, not its value. The lambda reads the state when called, so it
    // returns the current region without being recreated.
    val selectedRegionProvider = remember(selectedRegionNameState) {
        { regionOf(selectedRegionNameState) }
    }
    // Runs on every recomposition, before any screen in this pass reads localized text, so the
    // localizer always follows the saved or just-picked language tag.
    AppLocalizer.setLanguageTag(selectedLanguageTagState.value)
    val pushService = remember(context) {
        PushService(
            PushPreferenceStore(context.applicationContext),
            createPushGateway(context.applicationContext),
            languagePreferenceStore,
        )
    }
    val handleLanguageSelected = remember(languagePreferenceStore, pushService) {
        { language: String ->
            onLanguageSelected(
                selectedLanguageTagState = selectedLanguageTagState,
                languagePreferenceStore = languagePreferenceStore,
                selectedRegionProvider = selectedRegionProvider,
                pushService = pushService,
                language = language,
            )
        }
    }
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
    // Both flags start from authPrefs and then live in saveable state. markLoggedIn, markLoggedOut
    // and the agreement handlers keep the prefs and the state in step.
    val isLoggedInState = rememberSaveable { authLoggedInState(authPrefs) }
    val hasAcceptedAgreementState = rememberSaveable { agreementAcceptedState(authPrefs) }
    // Recomputed on each recomposition. A logged-in user goes to "home". Anyone else goes to the
    // login route for the region selected now.
    val postSplashRoute = if (isLoggedInState.value) "home" else loginRouteForRegion(selectedRegionProvider())
    val markLoggedIn: () -> Unit = {
        persistLoggedIn(prefs = authPrefs, isLoggedIn = isLoggedInState)
    }

    val markLoggedOut: () -> Unit = {
        persistLoggedOut(prefs = authPrefs, isLoggedIn = isLoggedInState)
    }
    // Keep this block above every repository that reads ApiClient's APIs. In the first
    // composition, remember blocks run in source order, so init has run before userNotifyApi,
    // agreementApi and deviceApi are first read.
    val authRepository = remember(context) {
        val tokenManager = TokenManager(context.applicationContext)
        // FLAG_DEBUGGABLE is a bit in the flags mask. Any nonzero result after the AND means the
        // installed build is debuggable.
        val isDebugBuild = (context.applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Only the region and language current at first composition are used here. The block is
        // keyed only on context, so a later region or language choice does not call init again
        // from this function.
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
    // These ViewModels come from the owner around AppNavigation, not from a destination, so every
    // screen gets the same instance. A factory lambda runs only when no instance exists yet, so
    // later recompositions never rebuild them with new repositories.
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
    val userNotifyRepository = remember(context) {
        UserNotifyRepository(ApiClient.userNotifyApi)
    }
    val messageSettingsViewModel: MessageSettingsViewModel = viewModel(
        factory = singleViewModelFactory { MessageSettingsViewModel(userNotifyRepository) },
    )

    val notificationPermissionRequestedState = rememberSaveable {
        mutableStateOf(false)
    }
    val showNotificationPermissionDialogState = rememberSaveable {
        notificationPermissionDialogState()
    }

    // Remembered for the same reason. The LaunchedEffect and the graph both call this one
    // instance.
    val loadCurrentUserProfileAndBindPush: () -> Unit = remember(myPageViewModel, pushService) {
        { loadProfileAndBindPush(myPageViewModel, pushService) }
    }
    val agreementRepository = remember(context) {
        AgreementRepository(ApiClient.agreementApi)
    }
    val agreementH5ViewModel: AgreementH5ViewModel = viewModel(
        factory = singleViewModelFactory { AgreementH5ViewModel(agreementRepository) },
    )
    val showLatestAgreementConsentDialogState = rememberSaveable {
        latestAgreementDialogState()
    }
    val isCheckingLatestAgreementConsentState = rememberSaveable {
        checkingAgreementState()
    }
    val deviceRepository = remember(context) {
        DeviceRepository(ApiClient.deviceApi)
    }
    val deviceViewModel: DeviceViewModel = viewModel(
        factory = singleViewModelFactory { DeviceViewModel(deviceRepository) },
    )
    val addDeviceViewModel: AddDeviceViewModel = viewModel(
        factory = singleViewModelFactory { AddDeviceViewModel(deviceRepository) },
    )
    val wifiHelper = remember(context) {
        WifiHelper(context.applicationContext)
    }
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
    val pendingPushRequest by PushNavigationManager.pendingRequest.collectAsState()
    // Not remembered, so each recomposition creates a new lambda. The effect keyed on it is then
    // disposed and registered again.
    val handleLogout: (Boolean) -> Unit = { flag ->
        onLogout(
            markLoggedOut = markLoggedOut,
            scope = scope,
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
            flag = flag,
        )
    }

    val handleAgreementRevoked: () -> Unit = {
        onAgreementRevoked(authPrefs, handleLogout, hasAcceptedAgreementState)
    }
    val handleLatestAgreementConsented: () -> Unit = {
        onLatestAgreementConsented(
            authPrefs,
            navController,
            hasAcceptedAgreementState,
            showLatestAgreementConsentDialogState,
        )
    }
    val checkLatestAgreementConsent: () -> Unit = {
        checkLatestAgreement(
            scope = scope,
            isLoggedIn = isLoggedInState,
            isChecking = isCheckingLatestAgreementConsentState,
            agreementRepository = agreementRepository,
            authPrefs = authPrefs,
            navController = navController,
            hasAcceptedAgreement = hasAcceptedAgreementState,
            showDialog = showLatestAgreementConsentDialogState,
        )
    }
    // Keyed on handleLogout, so whatever handleLogoutEffect registers always holds the latest
    // lambda and is released when that lambda changes.
    DisposableEffect(handleLogout) { handleLogoutEffect(handleLogout, this) }
    // Runs once while AppNavigation stays in composition. The profile load and push binding happen
    // only when the repository reports a session. The message settings refresh runs in either
    // case.
    LaunchedEffect(Unit) {
        if (authRepository.isLoggedIn()) {
            loadCurrentUserProfileAndBindPush()
        }
        messageSettingsViewModel.refresh()
    }

    // The pending push request is checked against login, agreement and current route on each
    // recomposition. onHandled clears it in PushNavigationManager once it has been acted on.
    HandlePendingPushNavigation(
        request = pendingPushRequest,
        isLoggedIn = isLoggedInState.value,
        hasAcceptedAgreement = hasAcceptedAgreementState.value,
        currentRoute = navBackStackEntry?.destination?.route,
        onDestination = { destination -> navController.navigateFromPush(destination) },
        onHandled = PushNavigationManager::markHandled,
    )
    // collect suspends for as long as this effect lives. It restarts only if navController or
    // deviceSettingsViewModel changes.
    LaunchedEffect(navController, deviceSettingsViewModel) {
        PushTransparentMessageManager.messages.collect(
            transparentMessageCollector(navController, deviceSettingsViewModel),
        )
    }
    // Keyed on lifecycleOwner, so the observer is removed from the old owner and added to the new
    // one if the owner changes.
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

    // Remembered so the nav graph gets the same lambda across recompositions unless pushService or
    // messageSettingsViewModel changes.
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

    val navGraph: (NavGraphBuilder) -> Unit = { builder ->
        registerNavGraph(
            builder = builder,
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
            onRegionSelected = handleRegionSelected,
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
            onLanguageSelected = handleLanguageSelected,
            onAgreementRevoked = handleAgreementRevoked,
            onLatestAgreementConsented = handleLatestAgreementConsented,
            onLogout = handleLogout,
            postSplashRoute = postSplashRoute,
            context = context,
            authPrefs = authPrefs,
            hasAcceptedAgreement = hasAcceptedAgreementState,
            checkLatestAgreementConsent = checkLatestAgreementConsent,
            showNotificationPermissionDialog = showNotificationPermissionDialogState,
            selectedLanguageTag = selectedLanguageTagState,
            showLatestAgreementConsentDialog = showLatestAgreementConsentDialogState,
        )
    }

    // The start destination is always "splash". The route after it is chosen from postSplashRoute,
    // not here.
    NavHost(
        navController = navController,
        startDestination = "splash",
        builder = navGraph,
    )
}
