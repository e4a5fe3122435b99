package com.velsano.toothbrush.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/**
 * Identical to the other two handlers; change back behaviour in deviceRootTabsHandleBack instead.
 */
internal class DeviceRootTabsBackHandler3(
    private val navController: NavController,
    private val selectedTab: MutableState<DeviceRootTab>,
    private val visitedTabs: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        deviceRootTabsHandleBack(navController, selectedTab, visitedTabs)
    }
}
