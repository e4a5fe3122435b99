/*
 * Starts the OneSignal SDK when a build-time app ID is set and records readiness through
 * PushSdkState. It then routes notification taps and foreground notifications into the app's
 * navigation and silent message managers. The gateway factory hands out OneSignal-backed gateways,
 * which check that readiness before each SDK call.
 */
package com.velsano.toothbrush.push

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationWillDisplayEvent
import com.velsano.toothbrush.BuildConfig

fun initializePushPlatform(application: Application, isDebuggable: Boolean) {
    val appId = BuildConfig.ONESIGNAL_APP_ID
    // A blank ID returns before initialization, so markInitialized is not reached and no listeners
    // are registered.
    if (appId.isBlank()) {
        Log.w("ToothbrushApp", "OneSignal App ID is empty. Push initialization skipped.")
        return
    }
    if (isDebuggable) {
        OneSignal.Debug.logLevel = LogLevel.VERBOSE
    }
    OneSignal.initWithContext(application, appId)
    // Marked only after initWithContext, so gateways report ready only once the SDK has its app
    // ID.
    PushSdkState.markInitialized()
    // A tapped notification's additional data is read like the payload of a push intent.
    OneSignal.Notifications.addClickListener(object : INotificationClickListener {
        override fun onClick(event: INotificationClickEvent) = PushNavigationManager.submitFromIntent(
            Intent().putExtra(PushNavigationContract.extraPayload, event.notification.additionalData?.toString()),
        )
    })
    // A notification received in the foreground hands its data to the silent device messages.
    OneSignal.Notifications.addForegroundLifecycleListener(object : INotificationLifecycleListener {
        override fun onWillDisplay(event: INotificationWillDisplayEvent) =
            PushTransparentMessageManager.submitPayload(event.notification.additionalData?.toString())
    })
}

/**
 * Each call returns a new gateway; it holds no state of its own, so instances are interchangeable.
 */
fun createPushGateway(context: Context): PushGateway = OneSignalPushGateway()
