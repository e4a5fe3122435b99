/*
 * Wraps an activity result launcher as a plain (Uri) -> Unit function, so callers can start it
 * without knowing its result type.
 */
package com.velsano.toothbrush.ui.my

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

private class CameraPermissionLaunchAction<O>(
    private val launcher: ManagedActivityResultLauncher<Uri, O>,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        launcher.launch(uri)
    }
}
