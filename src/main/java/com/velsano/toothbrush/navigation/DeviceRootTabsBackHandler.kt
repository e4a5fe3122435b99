/*
 * Adapts back presses to a no-argument callback that forwards the nav controller, selected tab and
 * visitedTabs state to deviceRootTabsHandleBack.
 */
package com.velsano.toothbrush.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

internal class DeviceRootTabsBackHandler(
    private val navController: NavController,
    private val selectedTab: MutableState<DeviceRootTab>,
    private val visitedTabs: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        deviceRootTabsHandleBack(navController, selectedTab, visitedTabs)
    }
}
