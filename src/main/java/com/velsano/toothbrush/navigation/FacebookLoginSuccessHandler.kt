/*
 * Adapts handleFacebookLoginSuccess to a (FacebookLoginProfile) -> Unit callback. The four
 * constructor values are captured once and passed by name with each incoming profile. The handler
 * keeps no state and adds no logic, so any ordering or side effects come only from
 * handleFacebookLoginSuccess.
 */
package com.velsano.toothbrush.navigation

import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.FacebookLoginProfile
import com.velsano.toothbrush.ui.my.MyPageViewModel

internal class FacebookLoginSuccessHandler(
    private val onLoginStateSaved: () -> Unit,
    private val myPageViewModel: MyPageViewModel,
    private val loadCurrentUserProfileAndBindPush: () -> Unit,
    private val navController: NavController
) : (FacebookLoginProfile) -> Unit {
    override fun invoke(profile: FacebookLoginProfile) {
        handleFacebookLoginSuccess(
            onLoginStateSaved = onLoginStateSaved,
            myPageViewModel = myPageViewModel,
            loadCurrentUserProfileAndBindPush = loadCurrentUserProfileAndBindPush,
            navController = navController,
            profile = profile
        )
    }
}
