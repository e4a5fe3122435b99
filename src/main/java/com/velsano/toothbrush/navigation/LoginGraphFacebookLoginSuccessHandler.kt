/*
 * Function object invoked with a Facebook profile after a successful login. It forwards the
 * profile, the saved-login callback, MyPageViewModel, the profile-loading callback and the
 * NavController to handleFacebookLoginSuccess. Neither callback is called here, so whether and
 * when they run depends only on that function.
 */
package com.velsano.toothbrush.navigation

import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.FacebookLoginProfile
import com.velsano.toothbrush.ui.my.MyPageViewModel

internal class LoginGraphFacebookLoginSuccessHandler(
    private val onLoginStateSaved: () -> Unit,
    private val myPageViewModel: MyPageViewModel,
    private val loadCurrentUserProfileAndBindPush: () -> Unit,
    private val navController: NavController
) : (FacebookLoginProfile) -> Unit {
    override fun invoke(profile: FacebookLoginProfile) {
        handleFacebookLoginSuccess(
            onLoginStateSaved,
            myPageViewModel,
            loadCurrentUserProfileAndBindPush,
            navController,
            profile
        )
    }
}
