package com.velsano.toothbrush.navigation

import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.BindAccountViewModel
import com.velsano.toothbrush.ui.login.FacebookLoginProfile

/**
 * Callback for a Facebook profile plus region string. Both are passed unchanged to
 * handleFacebookBindEmailRequired with the stored view model and controller.
 */
internal class FacebookBindEmailRequiredHandler(
    private val bindAccountViewModel: BindAccountViewModel,
    private val navController: NavController
) : (FacebookLoginProfile, String) -> Unit {
    override fun invoke(profile: FacebookLoginProfile, region: String) {
        handleFacebookBindEmailRequired(
            bindAccountViewModel = bindAccountViewModel,
            navController = navController,
            profile = profile,
            region = region
        )
    }
}
