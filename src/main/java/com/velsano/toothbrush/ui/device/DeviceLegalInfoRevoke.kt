/*
 * Runs a device revoke callback, shows a localized toast if its Result fails, then clears the
 * deleting flag and closes the revoke sheet.
 */
package com.velsano.toothbrush.ui.device

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.common.toastMessage

/**
 * 协调删除设备流程的异步删除状态。
 */
private suspend fun runDeviceRevoke(
  onConfirmRevoke: suspend () -> Result<Unit>,
  context: Context,
  isDeleting: MutableState<Boolean>,
  showRevokeSheet: MutableState<Boolean>,
) {
  val result = onConfirmRevoke()
  result.exceptionOrNull()?.let { error ->
    showLocalizedToast(context, error.toastMessage("删除设备失败"))
  }
  // These resets follow both a successful and a failed Result, so one attempt always ends the
  // deleting state.
  isDeleting.value = false
  showRevokeSheet.value = false
}
