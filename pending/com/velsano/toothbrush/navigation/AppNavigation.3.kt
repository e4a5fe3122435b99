package com.velsano.toothbrush.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.zIndex
import androidx.navigation.NavController
import com.velsano.toothbrush.push.PushDestination

/**
 * Every tab stays composed so its state survives switching. The unselected one is not drawn and is
 * hidden from accessibility, and the selected one sits above it.
 */
@Composable
private fun BoxScope.PersistentDeviceRootTab(
    isSelected: Boolean,
    content: @Composable () -> Unit,
) {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .zIndex(if (isSelected) 1f else 0f)
                .pointerInput(Unit) { }
                .drawWithContent {
                    if (isSelected) drawContent()
                }
                .then(if (isSelected) Modifier else Modifier.clearAndSetSemantics { }),
    ) {
        content()
    }
}

@Composable
private fun DeviceDetailRestoreLoadingScreen() {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color(0xFFF5F5F5)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = Color.Black)
    }
}

private fun NavController.navigateFromPush(destination: PushDestination) {
    when (destination) {
        PushDestination.Home -> {
            // Restores the saved home state instead of starting it fresh.
            navigate("home") {
                launchSingleTop = true
                restoreState = true
            }
        }
        PushDestination.Messages -> {
            navigate("messages") { launchSingleTop = true }
        }
        is PushDestination.MessageDetail -> {
            navigate("messages") { launchSingleTop = true }
            navigate(Routes.messageDetail(destination.messageId, destination.invitationId)) {
                launchSingleTop = true
            }
        }
        PushDestination.MessageSettings -> {
            navigate("message_settings") { launchSingleTop = true }
        }
        PushDestination.SharedDevices -> {
            navigate("shared_devices") { launchSingleTop = true }
        }
        is PushDestination.DeviceDetail -> {
            // A push without a device id opens the bare route with no argument.
            val route = destination.deviceId?.let(Routes::deviceDetail) ?: "device_detail"
            navigate(route) { launchSingleTop = true }
        }
        is PushDestination.DeviceGoal -> {
            navigate(Routes.deviceGoal(destination.deviceId)) { launchSingleTop = true }
        }
    }
}

/**
 * Query arguments are ignored, so "device_detail?id=3" matches "device_detail". A null receiver
 * never matches.
 */
private fun String?.isRoute(route: String): Boolean =
    this == route || this?.substringBefore("?") == route

private fun String.isDeviceInnerRoute(): Boolean =
    deviceInnerRoutes.any { route -> isRoute(route) }
