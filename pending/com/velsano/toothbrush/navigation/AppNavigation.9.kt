package com.velsano.toothbrush.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.BindAccountViewModel
import com.velsano.toothbrush.ui.login.FacebookSignInManager
import com.velsano.toothbrush.ui.login.GoogleSignInManager
import com.velsano.toothbrush.ui.login.LoginRegion
import com.velsano.toothbrush.ui.login.LoginScreen
import com.velsano.toothbrush.ui.login.PhoneLoginViewModel
import com.velsano.toothbrush.ui.login.WeChatAuthScreen
import com.velsano.toothbrush.ui.my.MyPageViewModel

@Composable
private fun AnimatedContentScope.LoginGraphLoginContent(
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
    // Read on every recomposition; the effect below is keyed on it, so a redirect fires once per
    // region change, not once per frame.
    val loginRegion = getSelectedRegion()
    // Regions without phone login are redirected to their own login route.
    LaunchedEffect(loginRegion) {
        val targetRoute = loginRouteForRegion(loginRegion)
        if (targetRoute != "phone_login") {
            navController.navigate(targetRoute)
        }
    }

    // Only the phone route draws anything here; other routes leave this screen empty while the
    // effect above navigates away.
    when (loginRouteForRegion(loginRegion)) {
        "phone_login" -> {
            // Keyed on every captured value, so LoginScreen gets the same lambda across
            // recompositions and a fresh one when a captured value changes.
            val onPhoneLoginDoneLogin = remember(
                onLoginStateSaved,
                myPageViewModel,
                phoneLoginViewModel,
                loadCurrentUserProfileAndBindPush,
                navController
            ) {
                {
                    // Login state is saved before the profile load and navigation, so those steps
                    // run with the user already marked as logged in.
                    onLoginStateSaved()
                    // The number is read from the view model when the callback runs, not when it
                    // is built.
                    myPageViewModel.updatePhone(phoneLoginViewModel.phoneNumber)
                    loadCurrentUserProfileAndBindPush()
                    navController.navigate("home") {
                        // Removes the login screen from the back stack, so pressing back on home
                        // does not return to login.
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
                { phone: String ->
                    onLoginStateSaved()
                    myPageViewModel.updatePhone(phone)
                    loadCurrentUserProfileAndBindPush()
                    navController.navigate("home") {
                        popUpTo("phone_login") { inclusive = true }
                    }
                }
            }
            // The pending provider and token are stored before navigating, so the bind screen can
            // read them. Login stays on the stack beneath it.
            val onGoogleBindAccountLogin = remember(bindAccountViewModel, navController) {
                { provider: String, token: String ->
                    bindAccountViewModel.setPendingSocialLogin(provider, token)
                    navController.navigate("bind_account")
                }
            }
            val onFacebookLoginDoneLogin = remember(
                onLoginStateSaved,
                myPageViewModel,
                loadCurrentUserProfileAndBindPush,
                navController
            ) {
                { phone: String ->
                    onLoginStateSaved()
                    myPageViewModel.updatePhone(phone)
                    loadCurrentUserProfileAndBindPush()
                    navController.navigate("home") {
                        popUpTo("phone_login") { inclusive = true }
                    }
                }
            }
            val onFacebookBindAccountLogin = remember(bindAccountViewModel, navController) {
                { provider: String, token: String ->
                    bindAccountViewModel.setPendingSocialLogin(provider, token)
                    navController.navigate("bind_account")
                }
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
            // The stored region changes first, then the region picker closes.
            val onRegionSelectedLogin = remember(onLoginRegionSelected, navController) {
                { selectedRegion: LoginRegion ->
                    onLoginRegionSelected(selectedRegion)
                    // Pops only when the regional picker is on top, so a selection made elsewhere
                    // never pops the login screen itself.
                    if (navController.currentBackStackEntry?.destination?.route == "regional_phone_login") {
                        navController.popBackStack()
                    }
                }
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

@Composable
private fun AnimatedContentScope.LoginGraphWeChatContent(
    navController: NavController,
    backStackEntry: NavBackStackEntry
) {
    val onGoBindPhoneWechat = remember(navController) {
        {
            navController.navigate("bind_phone") {
                // Drops the WeChat auth screen, so back from phone binding skips it.
                popUpTo("wechat_auth") { inclusive = true }
            }
        }
    }
    // Both WeChat exit callbacks do the same pop.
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
