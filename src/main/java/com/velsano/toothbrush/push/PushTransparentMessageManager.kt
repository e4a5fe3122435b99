/*
 * Parses raw push payloads and broadcasts each recognized message to collectors of messages.
 */
package com.velsano.toothbrush.push

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object PushTransparentMessageManager {
    private val _messages = MutableSharedFlow<PushTransparentMessage>(extraBufferCapacity = 16)
    val messages: SharedFlow<PushTransparentMessage> = _messages.asSharedFlow()

    fun submitPayload(payload: String?) {
        val message = PushTransparentMessageParser.parsePayload(payload) ?: return
        // This does not suspend, so the message is lost if nobody collects or all 16 buffer slots
        // are full.
        _messages.tryEmit(message)
    }
}
