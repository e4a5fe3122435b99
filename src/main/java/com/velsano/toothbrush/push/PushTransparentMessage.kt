/*
 * Two parsed push events, wake and sleep, each with an optional device id.
 */
package com.velsano.toothbrush.push

sealed interface PushTransparentMessage {
    val deviceId: String?

    data class DeviceWake(override val deviceId: String? = null) : PushTransparentMessage

    data class DeviceSleep(override val deviceId: String? = null) : PushTransparentMessage
}
