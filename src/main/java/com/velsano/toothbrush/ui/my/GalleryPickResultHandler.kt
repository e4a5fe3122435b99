/*
 * Handles a gallery pick by loading the chosen uri into the pending crop bitmap, passing localized
 * text for a failed read.
 */
package com.velsano.toothbrush.ui.my

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.velsano.toothbrush.i18n.localized

private class GalleryPickResultHandler(
    private val context: Context,
    private val uri: Uri,
    private val pendingAvatarCropBitmap: MutableState<Bitmap?>,
) {
    suspend operator fun invoke() {
        // Unlike the camera path, no uri state is touched here; only the crop bitmap slot is
        // written.
        pendingAvatarCropBitmap.value =
            loadAvatarBitmapForCrop(
                context,
                uri,
                "读取相册图片失败".localized(),
            )
    }
}
