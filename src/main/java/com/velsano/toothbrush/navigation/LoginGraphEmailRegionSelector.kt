/*
 * Function object for the email login screen's region choice. It passes the chosen region, the
 * caller's callback and the NavController to handleLoginRegionSelected.
 */
package com.velsano.toothbrush.navigation

import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.LoginRegion

internal class LoginGraphEmailRegionSelector(
    private val onRegionSelected: (LoginRegion) -> Unit,
    private val navController: NavController
) : (LoginRegion) -> Unit {
    override fun invoke(region: LoginRegion) {
        handleLoginRegionSelected(onRegionSelected, navController, region)
    }
}
