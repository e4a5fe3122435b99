/*
 * Pointer-input handler that awaits one pointer event per gesture without acting on it, after
 * which awaitEachGesture waits for all pointers to lift.
 */
package com.velsano.toothbrush.navigation

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object PersistentDeviceRootTabPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            awaitPointerEvent()
        }
    }
}
