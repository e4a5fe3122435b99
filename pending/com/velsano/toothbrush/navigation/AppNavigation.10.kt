package com.velsano.toothbrush.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.BindAccountViewModel
import com.velsano.toothbrush.ui.login.EmailLoginScreen
import com.velsano.toothbrush.ui.login.EmailLoginViewModel
import com.velsano.toothbrush.ui.login.FacebookSignInManager
import com.velsano.toothbrush.ui.login.GoogleSignInManager
import com.velsano.toothbrush.ui.login.LoginRegion
import com.velsano.toothbrush.ui.login.ResetPasswordScreen
import com.velsano.toothbrush.ui.login.ResetPasswordViewModel
import com.velsano.toothbrush.ui.my.MyPageViewModel

// Email login and reset password destinations of the login navigation graph.
@Composable
private fun EmailLoginContent(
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
    val selectedRegion = selectedRegionProvider()
    // Keyed on the region, so this reruns on every region change. The route check stops it from
    // navigating to the destination that is already shown.
    LaunchedEffect(selectedRegion) {
        val targetRoute = loginRouteForRegion(selectedRegion)
        if (navController.currentDestination?.route != targetRoute) {
            navController.navigate(targetRoute) {
                launchSingleTop = true
                // Removing email_login inclusively leaves one login screen on the back stack, so
                // Back does not return to the previous region's screen.
                popUpTo("email_login") {
                    inclusive = true
                }
            }
        }
    }
    // Only the email login region is rendered by this destination.
    if (loginRouteForRegion(selectedRegion) != "email_login") {
        // The effect above is already registered, so the redirect still runs. Only the email
        // screen's content is skipped while navigation is pending.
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
                // Popping through phone_login, inclusive, drops the login screens, so Back from
                // home does not reopen login.
                popUpTo("phone_login") { inclusive = true }
            }
        },
        onGoogleLoginSuccess = { email ->
            onLoginStateSaved()
            myPageViewModel.updateEmail(email)
            loadCurrentUserProfileAndBindPush()
            navController.navigate("home") {
                popUpTo("phone_login") { inclusive = true }
            }
        },
        onGoogleNeedBindAccount = { email, openId ->
            bindAccountViewModel.clearPhoneError()
            bindAccountViewModel.updatePhone("")
            navController.navigate("bind_email")
        },
        onFacebookLoginSuccess = { email ->
            onLoginStateSaved()
            myPageViewModel.updateEmail(email)
            loadCurrentUserProfileAndBindPush()
            navController.navigate("home") {
                popUpTo("phone_login") { inclusive = true }
            }
        },
        onFacebookNeedBindAccount = { email, openId ->
            bindAccountViewModel.clearPhoneError()
            bindAccountViewModel.updatePhone("")
            navController.navigate("bind_email")
        },
        onNavigateToResetPassword = {
            navController.navigate("reset_password")
        },
        onNavigateToRegister = {
            navController.popBackStackSafely()
        },
        onNavigateToPhoneLogin = {
            bindAccountViewModel.reset()
            navController.navigate("bind_email")
        },
        onWeChatLoginClick = {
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
                // The same settings as the effect. If the effect also fires for this region,
                // launchSingleTop keeps a second copy from being stacked.
                launchSingleTop = true
                popUpTo("email_login") { inclusive = true }
            }
        }
    )
}

@Composable
private fun ResetPasswordContent(
    resetPasswordViewModel: ResetPasswordViewModel,
    navController: NavController
) {
    // Back and a successful reset both just pop, returning to the screen that opened
    // reset_password.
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
