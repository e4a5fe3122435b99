/*
 * Maps each PushGateway call onto the OneSignal SDK after checking the shared initialization flag,
 * so calls made before initializePushPlatform succeeds do nothing or return false.
 */
package com.velsano.toothbrush.push

import com.onesignal.OneSignal

class OneSignalPushGateway : PushGateway {
    override fun isReady(): Boolean = PushSdkState.isInitialized

    override fun login(externalId: String) {
        // A blank external ID is also skipped, so the SDK never logs in with an empty user.
        if (!isReady() || externalId.isBlank()) return
        OneSignal.login(externalId)
    }

    override fun logout(externalId: String?) {
        if (!isReady()) return
        OneSignal.logout()
    }

    override fun addTags(tags: Map<String, String>) {
        if (!isReady()) return
        OneSignal.User.addTags(tags)
    }

    override fun optIn() {
        if (!isReady()) return
        OneSignal.User.pushSubscription.optIn()
    }

    override fun optOut() {
        if (!isReady()) return
        OneSignal.User.pushSubscription.optOut()
    }

    override fun hasPermission(): Boolean {
        if (!isReady()) return false
        return OneSignal.Notifications.permission
    }

    override fun canRequestPermission(): Boolean {
        if (!isReady()) return false
        return OneSignal.Notifications.canRequestPermission
    }

    /**
     * Suspends until the SDK returns the permission result, and returns false without prompting
     * when the SDK is not ready.
     */
    override suspend fun requestPermission(fallbackToSettings: Boolean): Boolean {
        if (!isReady()) return false
        return OneSignal.Notifications.requestPermission(fallbackToSettings)
    }
}
