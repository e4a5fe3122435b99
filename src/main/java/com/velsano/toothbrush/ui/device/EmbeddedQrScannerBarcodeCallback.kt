/*
 * Filters barcode scanner results before they reach onScanned. Blank text and any result after an
 * accepted one are dropped, and text that onScanned just rejected is ignored for 1.5 seconds. The
 * caller supplies the three state holders, so the accepted flag and the last rejection persist
 * between callbacks.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.runtime.MutableState
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView

/**
 * 把扫描结果交给 `onScanned`：被接受后暂停扫描且不再交付；被拒绝的内容在 1.5 秒内重复出现时忽略。
 */
class EmbeddedQrScannerBarcodeCallback internal constructor(
    private val onScanned: (String) -> Boolean,
    private val view: BarcodeView,
    private val didDeliverResultState: MutableState<Boolean>,
    private val lastRejectedTextState: MutableState<String>,
    private val lastRejectedAtMsState: MutableState<Long>
) : BarcodeCallback {
    override fun barcodeResult(result: BarcodeResult?) {
        val text = result?.text?.trim().orEmpty()
        // A null result or text that is only whitespace trims to blank and is dropped.
        if (didDeliverResultState.value || text.isBlank()) {
            return
        }
        val now = System.currentTimeMillis()
        // For example, text rejected at 10_000 ms and seen again at 11_200 ms is skipped, but at
        // 11_500 ms it is offered again.
        if (text == lastRejectedTextState.value &&
            now - lastRejectedAtMsState.value < 1_500L
        ) {
            return
        }
        val accepted = onScanned(text)
        if (accepted) {
            // The flag makes every later callback return at the first check, even if one arrives
            // before the pause takes effect.
            didDeliverResultState.value = true
            view.pause()
        } else {
            // Only the latest rejection is kept, so a different rejected text replaces it and
            // restarts the window.
            lastRejectedTextState.value = text
            lastRejectedAtMsState.value = now
        }
    }
}
