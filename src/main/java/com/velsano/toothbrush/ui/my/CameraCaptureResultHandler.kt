/*
 * Handles a finished camera capture by decoding the captured uri into the pending crop bitmap,
 * then clearing the stored capture uri.
 */
package com.velsano.toothbrush.ui.my

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.velsano.toothbrush.i18n.localized

private class CameraCaptureResultHandler(
    private val context: Context,
    private val captureUri: Uri,
    private val pendingAvatarCropBitmap: MutableState<Bitmap?>,
    private val pendingAvatarCaptureUri: MutableState<Uri?>,
) {
    suspend operator fun invoke() {
        pendingAvatarCropBitmap.value =
            loadAvatarBitmapForCrop(
                context,
                captureUri,
                "读取拍照图片失败".localized(),
            )
        // Cleared only after loading returns, so the capture uri stays set for the whole suspended
        // decode and is dropped only once the bitmap slot has been written.
        pendingAvatarCaptureUri.value = null
    }
}
