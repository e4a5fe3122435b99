/*
 * Keeps a press marked active for its whole duration, reporting the state both to a shared flag
 * and to a callback.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

/**
 * 按住连贴时立即进入激活态，松开或手势取消后复位。
 */
internal suspend fun PressGestureScope.trackContinuousPaste(
  isPressing: MutableState<Boolean>,
  onPressChange: (Boolean) -> Unit,
) {
  isPressing.value = true
  onPressChange(true)
  try {
    tryAwaitRelease()
  } finally {
    isPressing.value = false
    onPressChange(false)
  }
}
