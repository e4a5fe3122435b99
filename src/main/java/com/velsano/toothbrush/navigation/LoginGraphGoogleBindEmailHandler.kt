/*
 * Function object for the Google case that requires an email binding. It passes the profile and
 * the region string, together with BindAccountViewModel and the NavController, to
 * handleGoogleBindEmailRequired.
 */
package com.velsano.toothbrush.navigation

import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.BindAccountViewModel
import com.velsano.toothbrush.ui.login.GoogleLoginProfile

internal class LoginGraphGoogleBindEmailHandler(
    private val bindAccountViewModel: BindAccountViewModel,
    private val navController: NavController
) : (GoogleLoginProfile, String) -> Unit {
    override fun invoke(profile: GoogleLoginProfile, region: String) {
        handleGoogleBindEmailRequired(bindAccountViewModel, navController, profile, region)
    }
}
