package com.velsano.toothbrush.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/**
 * Same delegation as DeviceRootTabsBackHandler1; back logic lives only in
 * deviceRootTabsHandleBack.
 */
internal class DeviceRootTabsBackHandler2(
    private val navController: NavController,
    private val selectedTab: MutableState<DeviceRootTab>,
    private val visitedTabs: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        deviceRootTabsHandleBack(navController, selectedTab, visitedTabs)
    }
}
