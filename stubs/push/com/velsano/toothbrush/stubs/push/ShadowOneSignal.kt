// Stands for OneSignal's push service: the SDK's entry object and the managers the app reaches through it (a Robolectric shadow).
package com.velsano.toothbrush.stubs.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.onesignal.OneSignal
import com.onesignal.debug.IDebugManager
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.IDisplayableNotification
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationWillDisplayEvent
import com.onesignal.notifications.INotificationsManager
import com.onesignal.user.IUserManager
import com.onesignal.user.subscriptions.IPushSubscription
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the OneSignal SDK and its push service, registered for every Robolectric run in
 * robolectric.properties, so nothing contacts OneSignal. It keeps what the app did: the app id it
 * was started with, the logged-in external id, the user's tags and the push subscription's opt-in.
 * The notification permission is the app's POST_NOTIFICATIONS permission; asking for it shows no
 * prompt here, so the answer is the permission as it stands. [deliver] is the service sending the
 * device a notification; the members the app does not call are left out (they throw).
 */
@Implements(OneSignal::class)
class ShadowOneSignal {
    private object Debug : IDebugManager by absent() {
        override var logLevel = LogLevel.WARN
    }

    private object PushSubscription : IPushSubscription by absent() {
        override var optedIn = false
        override fun optIn() { optedIn = true }
        override fun optOut() { optedIn = false }
    }

    private object User : IUserManager by absent() {
        val userTags = mutableMapOf<String, String>()
        override val pushSubscription: IPushSubscription = PushSubscription
        override fun addTags(tags: Map<String, String>) { userTags += tags }
    }

    private object Notifications : INotificationsManager by absent() {
        val clickListeners = mutableListOf<INotificationClickListener>()
        val foregroundListeners = mutableListOf<INotificationLifecycleListener>()
        override val permission: Boolean
            get() = context?.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        override val canRequestPermission: Boolean get() = !permission
        override suspend fun requestPermission(fallbackToSettings: Boolean) = permission
        override fun addClickListener(listener: INotificationClickListener) { clickListeners += listener }
        override fun addForegroundLifecycleListener(listener: INotificationLifecycleListener) { foregroundListeners += listener }
    }

    private class Notification(override val additionalData: JSONObject) : IDisplayableNotification by absent()

    companion object {
        private var context: Context? = null
        var appId: String? = null
            private set
        var externalId: String? = null
            private set
        val tags: Map<String, String> get() = User.userTags
        val optedIn get() = PushSubscription.optedIn

        /** Each start of the app (each test's Application) begins with the service's state empty. */
        @JvmStatic @Implementation
        fun initWithContext(context: Context, appId: String) {
            this.context = context.applicationContext
            this.appId = appId
            externalId = null
            Debug.logLevel = LogLevel.WARN
            User.userTags.clear()
            PushSubscription.optedIn = false
            Notifications.clickListeners.clear()
            Notifications.foregroundListeners.clear()
        }

        @JvmStatic @Implementation
        fun login(externalId: String) { this.externalId = externalId }

        @JvmStatic @Implementation
        fun logout() { externalId = null }

        @JvmStatic @Implementation
        fun getDebug(): IDebugManager = Debug

        @JvmStatic @Implementation
        fun getUser(): IUserManager = User

        @JvmStatic @Implementation
        fun getNotifications(): INotificationsManager = Notifications

        /**
         * The service sends a notification with [data] as its additional data: while the app is in
         * the foreground its lifecycle listeners get it, or the user taps it ([tapped]).
         */
        fun deliver(data: JSONObject, tapped: Boolean) {
            val notification = Notification(data)
            if (tapped) {
                val event = object : INotificationClickEvent by absent() {
                    override val notification: INotification = notification
                }
                Notifications.clickListeners.forEach { it.onClick(event) }
            } else {
                val event = object : INotificationWillDisplayEvent by absent() {
                    override val notification: IDisplayableNotification = notification
                }
                Notifications.foregroundListeners.forEach { it.onWillDisplay(event) }
            }
        }
    }
}

/** An [T] whose every member throws: the stand-in overrides only the members the app calls. */
private inline fun <reified T> absent(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.java.simpleName}.${method.name} is not in the push stand-in")
} as T
