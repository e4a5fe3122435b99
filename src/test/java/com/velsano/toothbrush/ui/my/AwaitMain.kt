package com.velsano.toothbrush.ui.my

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf

/**
 * Waits for [condition] while running what the backend replies post to the main looper
 * (compose's waitUntil does not run those posts under Robolectric).
 */
fun ComposeTestRule.awaitMain(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
    }
}
