/*
 * Cleans up the embedded scanner when its effect is disposed. It detaches the lifecycle observer
 * and, if a view was captured, pauses the camera and waits for it to stop.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.journeyapps.barcodescanner.BarcodeView

class EmbeddedQrScannerDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val currentView: BarcodeView?
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // A null view skips pausing, and only the observer is removed.
        currentView?.pauseAndWait()
    }
}
