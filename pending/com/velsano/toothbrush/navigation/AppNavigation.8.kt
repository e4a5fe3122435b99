package com.velsano.toothbrush.navigation

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.push.PushService
import com.velsano.toothbrush.ui.home.ArticleDetailScreen
import com.velsano.toothbrush.ui.login.BindAccountViewModel
import com.velsano.toothbrush.ui.login.EmailLoginViewModel
import com.velsano.toothbrush.ui.login.FacebookLoginProfile
import com.velsano.toothbrush.ui.login.FacebookSignInManager
import com.velsano.toothbrush.ui.login.GoogleLoginProfile
import com.velsano.toothbrush.ui.login.GoogleSignInManager
import com.velsano.toothbrush.ui.login.LoginRegion
import com.velsano.toothbrush.ui.login.PhoneLoginViewModel
import com.velsano.toothbrush.ui.login.ResetPasswordViewModel
import com.velsano.toothbrush.ui.my.MyPageViewModel

fun dismissNotificationPermissionDialogAndOpenSettings(
    context: Context,
    showNotificationPermissionDialog: MutableState<Boolean>,
) {
    // The dialog is closed first so it is no longer showing when the user returns from the
    // settings screen.
    showNotificationPermissionDialog.value = false
    openAppNotificationSettings(context)
}

@Composable
fun NotificationPermissionDismissButton(showNotificationPermissionDialog: MutableState<Boolean>) {
    // Keyed on the state object so the click lambda keeps its identity across recompositions. It
    // is rebuilt only when a different state is passed in.
    val dismissDialog = remember(showNotificationPermissionDialog) {
        { showNotificationPermissionDialog.value = false }
    }
    TextButton(onClick = dismissDialog) { Text("取消") }
}

@Composable
fun ArticleDetailContent(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // A missing argument falls back to an empty title. The stored argument is percent-decoded
    // before display.
    val articleTitle = Uri.decode(backStackEntry.arguments?.getString("articleTitle") ?: "")
    // Remembered per controller so the back callback stays the same instance between
    // recompositions.
    val onBack = remember<() -> Unit>(navController) {
        { navController.popBackStackSafely() }
    }
    ArticleDetailScreen(articleTitle, onBack)
}

fun selectedLanguageTag(selectedLanguageTagState: MutableState<String>): String =
    selectedLanguageTagState.value

fun dismissLatestAgreementConsentDialog(showLatestAgreementConsentDialog: MutableState<Boolean>) {
    showLatestAgreementConsentDialog.value = false
}

fun handleGoogleLoginSuccess(
    onLoginStateSaved: () -> Unit,
    myPageViewModel: MyPageViewModel,
    loadCurrentUserProfileAndBindPush: () -> Unit,
    navController: NavController,
    profile: GoogleLoginProfile,
) {
    onLoginStateSaved()
    // A blank email is skipped so it never replaces an email already held by the page model.
    if (profile.email.isNotBlank()) {
        myPageViewModel.updateEmail(profile.email)
    }
    loadCurrentUserProfileAndBindPush()
    navController.navigate("home") {
        // Clearing back through "phone_login" inclusively removes the login screens, so Back from
        // home cannot return to a login screen.
        popUpTo("phone_login") { inclusive = true }
    }
}

fun handleGoogleBindEmailRequired(
    bindAccountViewModel: BindAccountViewModel,
    navController: NavController,
    profile: GoogleLoginProfile,
    region: String,
) {
    // The bind data must be prepared before navigating so the bind screen finds the email, region
    // and token when it is first composed.
    bindAccountViewModel.prepareGoogleBindEmail(profile.email, region, profile.idToken)
    navController.navigate("google_bind_email")
}

fun handleFacebookLoginSuccess(
    onLoginStateSaved: () -> Unit,
    myPageViewModel: MyPageViewModel,
    loadCurrentUserProfileAndBindPush: () -> Unit,
    navController: NavController,
    profile: FacebookLoginProfile,
) {
    onLoginStateSaved()
    if (profile.email.isNotBlank()) {
        myPageViewModel.updateEmail(profile.email)
    }
    // Only the Facebook path marks Facebook as bound; the Google path sets no bound flag.
    myPageViewModel.setFacebookBound(true)
    loadCurrentUserProfileAndBindPush()
    navController.navigate("home") {
        popUpTo("phone_login") { inclusive = true }
    }
}

fun handleFacebookBindEmailRequired(
    bindAccountViewModel: BindAccountViewModel,
    navController: NavController,
    profile: FacebookLoginProfile,
    region: String,
) {
    // Facebook passes its access token where the Google flow passes an ID token.
    bindAccountViewModel.prepareFacebookBindEmail(profile.email, region, profile.accessToken)
    // Facebook shares the bind-email screen used for Google sign-in.
    navController.navigate("google_bind_email")
}

// Replaces the current login screen with the target one instead of stacking it.
fun navigateToLoginRoute(navController: NavController, targetRoute: String) {
    val currentRoute = navController.currentBackStackEntry?.destination?.route
    // Already on the target route: navigating again would only rebuild the same screen, so nothing
    // happens.
    if (currentRoute == targetRoute) return
    navController.navigate(targetRoute) {
        // Popping the current login screen inclusively means Back from the target skips the login
        // screen that was swapped out. With an empty back stack there is nothing to pop, and the
        // target is simply pushed.
        currentRoute?.let { route ->
            popUpTo(route) { inclusive = true }
        }
        launchSingleTop = true
    }
}

fun handleLoginRegionSelected(
    onRegionSelected: (LoginRegion) -> Unit,
    navController: NavController,
    region: LoginRegion,
) {
    onRegionSelected(region)
    // The region is recorded before navigating, and the target route is derived from the same
    // region value.
    navigateToLoginRoute(navController, loginRouteForRegion(region))
}

/**
 * Every login route receives the same view model instances. A screen can therefore read state an
 * earlier screen stored, such as the bind data prepared before opening "google_bind_email".
 */
private fun NavGraphBuilder.loginGraph(
    navController: NavController,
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
    onLoginStateSaved: () -> Unit,
    showEmailEntry: Boolean,
    selectedRegionProvider: () -> LoginRegion,
    onRegionSelected: (LoginRegion) -> Unit,
) {
    composable("phone_login") { backStackEntry ->
        phoneLoginContent(
            selectedRegionProvider,
            navController,
            phoneLoginViewModel,
            googleSignInManager,
            facebookSignInManager,
            onLoginStateSaved,
            myPageViewModel,
            loadCurrentUserProfileAndBindPush,
            bindAccountViewModel,
            showEmailEntry,
            onRegionSelected,
            this,
            backStackEntry,
        )
    }
    composable("wechat_auth") { backStackEntry ->
        wechatAuthContent(navController, this, backStackEntry)
    }
    composable("email_login") { backStackEntry ->
        emailLoginContent(
            selectedRegionProvider,
            navController,
            emailLoginViewModel,
            googleSignInManager,
            facebookSignInManager,
            onLoginStateSaved,
            myPageViewModel,
            loadCurrentUserProfileAndBindPush,
            bindAccountViewModel,
            onRegionSelected,
            this,
            backStackEntry,
        )
    }
    composable("reset_password") { backStackEntry ->
        resetPasswordContent(resetPasswordViewModel, navController, this, backStackEntry)
    }
    composable("one_tap_login") { backStackEntry ->
        oneTapLoginContent(
            phoneLoginViewModel,
            navController,
            onLoginStateSaved,
            myPageViewModel,
            loadCurrentUserProfileAndBindPush,
            showEmailEntry,
            this,
            backStackEntry,
        )
    }
    composable("bind_email") { backStackEntry ->
        bindEmailContent(
            bindAccountViewModel,
            navController,
            onLoginStateSaved,
            myPageViewModel,
            loadCurrentUserProfileAndBindPush,
            this,
            backStackEntry,
        )
    }
    composable("google_bind_email") { backStackEntry ->
        googleBindEmailContent(
            bindAccountViewModel,
            navController,
            onLoginStateSaved,
            myPageViewModel,
            loadCurrentUserProfileAndBindPush,
            this,
            backStackEntry,
        )
    }
    composable("bind_phone") { backStackEntry ->
        bindPhoneContent(
            bindAccountViewModel,
            navController,
            onLoginStateSaved,
            myPageViewModel,
            loadCurrentUserProfileAndBindPush,
            showEmailEntry,
            this,
            backStackEntry,
        )
    }
}
