/*
 * Function object invoked with a Google profile after a successful login. It forwards the profile,
 * the saved-login callback, MyPageViewModel, the profile-loading callback and the NavController to
 * handleGoogleLoginSuccess. Neither callback is called here, so whether and when they run depends
 * only on that function.
 */
package com.velsano.toothbrush.navigation

import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.GoogleLoginProfile
import com.velsano.toothbrush.ui.my.MyPageViewModel

internal class LoginGraphGoogleLoginSuccessHandler(
    private val onLoginStateSaved: () -> Unit,
    private val myPageViewModel: MyPageViewModel,
    private val loadCurrentUserProfileAndBindPush: () -> Unit,
    private val navController: NavController
) : (GoogleLoginProfile) -> Unit {
    override fun invoke(profile: GoogleLoginProfile) {
        handleGoogleLoginSuccess(
            onLoginStateSaved,
            myPageViewModel,
            loadCurrentUserProfileAndBindPush,
            navController,
            profile
        )
    }
}
