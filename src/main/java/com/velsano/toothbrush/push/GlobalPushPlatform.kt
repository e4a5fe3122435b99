package com.velsano.toothbrush.push

import android.app.Application
import android.content.Context
import android.util.Log
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel

/**
 * Verbose OneSignal logging is enabled only for debuggable builds, before SDK init.
 */
fun initializePushPlatform(application: Application, isDebuggable: Boolean) {
    val appId = ""
    if (appId.isBlank()) {
        Log.w("ToothbrushApp", "OneSignal App ID is empty. Push initialization skipped.")
        return
    }
    if (isDebuggable) {
        OneSignal.Debug.logLevel = LogLevel.VERBOSE
    }
    OneSignal.initWithContext(application, appId)
    // Marked only after initWithContext, so gateway calls stay no-ops until the SDK exists.
    PushSdkState.markInitialized()
}

fun createPushGateway(context: Context): PushGateway = OneSignalPushGateway()
