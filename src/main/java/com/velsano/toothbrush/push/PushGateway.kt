/*
 * Puts push SDK operations behind an interface, so callers use the gateway from createPushGateway
 * rather than the SDK directly.
 */
package com.velsano.toothbrush.push

interface PushGateway {
    fun isReady(): Boolean
    fun login(externalId: String)
    fun logout(externalId: String?)
    fun addTags(tags: Map<String, String>)
    fun optIn()
    fun optOut()
    fun hasPermission(): Boolean
    fun canRequestPermission(): Boolean
    suspend fun requestPermission(fallbackToSettings: Boolean): Boolean
}
