/*
 * Function object for the Facebook case that requires an email binding. It passes the profile and
 * the region string, together with BindAccountViewModel and the NavController, to
 * handleFacebookBindEmailRequired.
 */
package com.velsano.toothbrush.navigation

import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.BindAccountViewModel
import com.velsano.toothbrush.ui.login.FacebookLoginProfile

internal class LoginGraphFacebookBindEmailHandler(
    private val bindAccountViewModel: BindAccountViewModel,
    private val navController: NavController
) : (FacebookLoginProfile, String) -> Unit {
    override fun invoke(profile: FacebookLoginProfile, region: String) {
        handleFacebookBindEmailRequired(bindAccountViewModel, navController, profile, region)
    }
}
