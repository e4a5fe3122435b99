/*
 * Adapts handleGoogleLoginSuccess to a (GoogleLoginProfile) -> Unit callback. The four constructor
 * values are captured once and passed by name with each incoming profile. The handler keeps no
 * state and adds no logic, so any ordering or side effects come only from
 * handleGoogleLoginSuccess.
 */
package com.velsano.toothbrush.navigation

import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.GoogleLoginProfile
import com.velsano.toothbrush.ui.my.MyPageViewModel

internal class GoogleLoginSuccessHandler(
    private val onLoginStateSaved: () -> Unit,
    private val myPageViewModel: MyPageViewModel,
    private val loadCurrentUserProfileAndBindPush: () -> Unit,
    private val navController: NavController
) : (GoogleLoginProfile) -> Unit {
    override fun invoke(profile: GoogleLoginProfile) {
        handleGoogleLoginSuccess(
            onLoginStateSaved = onLoginStateSaved,
            myPageViewModel = myPageViewModel,
            loadCurrentUserProfileAndBindPush = loadCurrentUserProfileAndBindPush,
            navController = navController,
            profile = profile
        )
    }
}
