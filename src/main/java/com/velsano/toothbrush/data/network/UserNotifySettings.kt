/*
 * Three notification switches, whose defaults fill flags the backend omits.
 */
package com.velsano.toothbrush.data.network

data class UserNotifySettings(
    val enableActivity: Boolean = false,
    val enableSystem: Boolean = true,
    val enableShare: Boolean = true
)
