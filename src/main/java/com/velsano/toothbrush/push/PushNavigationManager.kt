/*
 * Keeps at most one pending push navigation request in a StateFlow for observers, and a new
 * submission replaces an unhandled one.
 */
package com.velsano.toothbrush.push

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PushNavigationManager {
    private val _pendingRequest = MutableStateFlow<PushNavigationRequest?>(null)
    val pendingRequest: StateFlow<PushNavigationRequest?> = _pendingRequest.asStateFlow()

    fun submitFromIntent(intent: Intent?) {
        // Intents that do not parse leave any current pending request untouched.
        val request = PushNavigationParser.parse(intent) ?: return
        _pendingRequest.value = request
    }

    fun markHandled(request: PushNavigationRequest) {
        // Clearing only on equality keeps a newer request submitted in the meantime from being
        // lost.
        if (_pendingRequest.value == request) {
            _pendingRequest.value = null
        }
    }

    fun clearPending() {
        _pendingRequest.value = null
    }
}
