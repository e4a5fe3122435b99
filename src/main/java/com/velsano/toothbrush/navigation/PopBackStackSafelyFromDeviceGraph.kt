/*
 * Routes device-graph back navigation through NavController's popBackStackSafely extension.
 */
package com.velsano.toothbrush.navigation

import androidx.navigation.NavController

/**
 * 设备图内的页面返回时，走安全回退逻辑。
 */
fun popBackStackSafelyFromDeviceGraph(navController: NavController) {
    navController.popBackStackSafely()
}
