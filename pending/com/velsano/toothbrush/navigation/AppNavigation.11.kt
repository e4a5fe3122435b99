package com.velsano.toothbrush.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.BindAccountViewModel
import com.velsano.toothbrush.ui.login.BindEmailScreen
import com.velsano.toothbrush.ui.login.OneTapLoginScreen
import com.velsano.toothbrush.ui.login.PhoneLoginViewModel
import com.velsano.toothbrush.ui.login.ThirdPartyBindProvider
import com.velsano.toothbrush.ui.my.MyPageViewModel

// Screens of the login graph: one-tap phone login, email login and email binding,
// with their callbacks wired to navigation and to the view models.

@Composable
fun AnimatedContentScope.phoneLoginContent(
    phoneLoginViewModel: PhoneLoginViewModel,
    navController: NavController,
    onLoginStateSaved: () -> Unit,
    myPageViewModel: MyPageViewModel,
    loadCurrentUserProfileAndBindPush: () -> Unit,
    showEmailEntry: Boolean,
    backStackEntry: NavBackStackEntry,
) {
    // Only a full 11-digit number gets masked; otherwise a placeholder is shown.
    val phoneNumber = phoneLoginViewModel.phoneNumber.
    takeIf { it.
        length == 11 }.
        orEmpty()
    // A full 11-digit number keeps its first 3 and last 4 digits, so "13812345678" shows as
    // "138****5678"; any other length shows the fixed placeholder.
    val maskedPhone = if (phoneNumber.
        isNotEmpty())
    {
        "${phoneNumber.

            take(3)}****${phoneNumber.
            takeLast(4)}"
    } else {
        "123****1234"
    }
    OneTapLoginScreen(
        phoneLoginViewModel,
        maskedPhone,
        onBack = {
            navController.
                popBackStackSafely()
        },
        onLoggedIn = {
            onLoginStateSaved()
            myPageViewModel.
                updatePhone(phoneLoginViewModel.
                    phoneNumber)
            loadCurrentUserProfileAndBindPush()
            navController.
                navigate("home") {
                    // Removing every entry up to phone_login keeps back from home from returning
                    // to the login screens.
                    popUpTo("phone_login") {
                        // Inclusive, so phone_login itself is removed from the back stack as well.
                        inclusive = true
                    }
                }
        },
        onEmailLogin = {
            navController.
                navigate("email_login")
        },
        onUserAgreement = {
            navController.
                navigate("user_agreement")
        },
        onPrivacyPolicy = {
            navController.
                navigate("privacy_policy")
        },
        showEmailEntry = showEmailEntry,
    )
}

/**
 * Email login screen; it reuses BindEmailScreen outside binding mode.
 */
@Composable
fun AnimatedContentScope.bindEmailLoginContent(
    bindAccountViewModel: BindAccountViewModel,
    navController: NavController,
    onLoginStateSaved: () -> Unit,
    myPageViewModel: MyPageViewModel,
    loadCurrentUserProfileAndBindPush: () -> Unit,
    backStackEntry: NavBackStackEntry,
) {
    // Back leaves bindAccountViewModel untouched here; its state is cleared only after a login.
    BindEmailScreen(
        bindAccountViewModel,
        onBack = {
            navController.
                popBackStackSafely()
        },
        onLoggedIn = {
            onLoginStateSaved()
            myPageViewModel.
                updateEmail(bindAccountViewModel.
                    bindEmail)
            loadCurrentUserProfileAndBindPush()
            bindAccountViewModel.
                reset()
            navController.
                navigate("home") {
                    // The email screens sit above phone_login, so this pop also clears them along
                    // with phone_login.
                    popUpTo("phone_login") {
                        inclusive = true
                    }
                }
        },
        onUserAgreement = {
            navController.
                navigate("user_agreement")
        },
        onPrivacyPolicy = {
            navController.
                navigate("privacy_policy")
        },
    )
}

/**
 * Binding flow: BindEmailScreen in binding mode, with no agreement or privacy links.
 */
@Composable
fun AnimatedContentScope.bindEmailContent(
    bindAccountViewModel: BindAccountViewModel,
    navController: NavController,
    onLoginStateSaved: () -> Unit,
    myPageViewModel: MyPageViewModel,
    loadCurrentUserProfileAndBindPush: () -> Unit,
    backStackEntry: NavBackStackEntry,
) {
    // Back resets bindAccountViewModel first, so the next visit starts empty.
    BindEmailScreen(
        bindAccountViewModel,
        onBack = {
            bindAccountViewModel.
                reset()
            navController.
                popBackStackSafely()
        },
        onLoggedIn = {
            onLoginStateSaved()
            if (bindAccountViewModel.
                    bindEmail.
                    isNotBlank()
            ) {
                // A blank bindEmail is not passed to the profile.
                myPageViewModel.
                    updateEmail(bindAccountViewModel.
                        bindEmail)
            }
            if (bindAccountViewModel.
                    thirdPartyBindProvider == ThirdPartyBindProvider.
                    FACEBOOK
            ) {
                // The Facebook flag is set only when this bind went through that provider.
                myPageViewModel.
                    setFacebookBound(true)
            }
            loadCurrentUserProfileAndBindPush()
            bindAccountViewModel.
                reset()
            navController.
                navigate("home") {
                    // bindEmail and the provider are read above before reset clears them.
                    popUpTo("phone_login") {
                        inclusive = true
                    }
                }
        },
        isBindingMode = true,
    )
}
