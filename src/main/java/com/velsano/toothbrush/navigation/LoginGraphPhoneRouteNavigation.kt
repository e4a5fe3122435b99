/*
 * When invoked, maps the stored region to a login route with loginRouteForRegion and navigates
 * there. No navigation happens when the mapped route is "phone_login".
 */
package com.velsano.toothbrush.navigation

import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.LoginRegion

internal class LoginGraphPhoneRouteNavigation(
    private val selectedRegion: LoginRegion,
    private val navController: NavController
) {
    operator fun invoke() {
        val targetRoute = loginRouteForRegion(selectedRegion)
        if (targetRoute != "phone_login") {
            navigateToLoginRoute(navController, targetRoute)
        }
    }
}
