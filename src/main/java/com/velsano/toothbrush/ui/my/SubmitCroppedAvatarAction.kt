/*
 * Packages a context, cropped bitmap and view model into a suspend action that passes them
 * unchanged to submitCroppedAvatar when invoked.
 */
package com.velsano.toothbrush.ui.my

import android.content.Context
import android.graphics.Bitmap

private class SubmitCroppedAvatarAction(
    private val context: Context,
    private val croppedBitmap: Bitmap,
    private val viewModel: MyPageViewModel,
) {
    suspend operator fun invoke() {
        submitCroppedAvatar(
            context,
            croppedBitmap,
            viewModel,
        )
    }
}
