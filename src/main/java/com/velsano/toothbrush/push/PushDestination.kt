/*
 * Closed set of screens a push can open, so a when over it must cover every case; id fields
 * default to null when a push carries none.
 */
package com.velsano.toothbrush.push

sealed interface PushDestination {
    data object Home : PushDestination
    data class DeviceGoal(val deviceId: String? = null) : PushDestination
    data class DeviceDetail(val deviceId: String? = null) : PushDestination
    data class MessageDetail(
        val messageId: String? = null,
        val invitationId: String? = null
    ) : PushDestination

    data object Messages : PushDestination
    data object SharedDevices : PushDestination
    data object MessageSettings : PushDestination
}
