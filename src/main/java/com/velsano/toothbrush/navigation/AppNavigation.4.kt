package com.velsano.toothbrush.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.velsano.toothbrush.push.PushDestination
import com.velsano.toothbrush.push.PushNavigationRequest

// Routes on which a pending push request is held back instead of being navigated to.
private val pushNavigationBlockedRoutes = setOf(
    "splash",
    "phone_login",
    "email_login",
    "reset_password",
    "one_tap_login",
    "bind_email",
    "google_bind_email",
    "bind_phone",
    "wechat_auth",
)

@Composable
fun HandlePendingPushNavigation(
    pendingRequest: PushNavigationRequest?,
    isLoggedIn: Boolean,
    hasAcceptedAgreement: Boolean,
    currentRoute: String?,
    onNavigate: (PushDestination) -> Unit,
    onHandled: (PushNavigationRequest) -> Unit,
) {
    // Keyed on all four inputs, so a held-back request is retried whenever login, agreement
    // acceptance or the current route changes.
    LaunchedEffect(pendingRequest, isLoggedIn, hasAcceptedAgreement, currentRoute) {
        val request = pendingRequest ?: return@LaunchedEffect
        if (!hasAcceptedAgreement || !isLoggedIn || currentRoute == null) return@LaunchedEffect
        if (currentRoute in pushNavigationBlockedRoutes) return@LaunchedEffect

        // onHandled runs only after navigating, so a request skipped above stays pending rather
        // than being dropped.
        onNavigate(request.destination)
        onHandled(request)
    }
}
