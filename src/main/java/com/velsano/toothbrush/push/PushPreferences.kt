/*
 * Holds the two push category switches; hasAnyEnabledCategory is true when either is on.
 */
package com.velsano.toothbrush.push

data class PushPreferences(
    val systemMessagesEnabled: Boolean = false,
    val sharedMessagesEnabled: Boolean = true
) {
    val hasAnyEnabledCategory: Boolean
        get() = systemMessagesEnabled || sharedMessagesEnabled
}
