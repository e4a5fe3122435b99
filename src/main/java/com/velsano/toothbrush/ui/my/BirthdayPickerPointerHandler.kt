/*
 * Supplies a pointer input handler whose body returns at once, never reading or consuming events.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object BirthdayPickerPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = Unit
}
