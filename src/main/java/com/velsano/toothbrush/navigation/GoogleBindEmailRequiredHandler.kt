package com.velsano.toothbrush.navigation

import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.BindAccountViewModel
import com.velsano.toothbrush.ui.login.GoogleLoginProfile

/**
 * Callback for a Google profile plus region string. Both are passed unchanged to
 * handleGoogleBindEmailRequired with the stored view model and controller.
 */
internal class GoogleBindEmailRequiredHandler(
    private val bindAccountViewModel: BindAccountViewModel,
    private val navController: NavController
) : (GoogleLoginProfile, String) -> Unit {
    override fun invoke(profile: GoogleLoginProfile, region: String) {
        handleGoogleBindEmailRequired(
            bindAccountViewModel = bindAccountViewModel,
            navController = navController,
            profile = profile,
            region = region
        )
    }
}
