/*
 * Checks under Robolectric that the running Application is ToothbrushApp. It also checks that
 * launching MainActivity brings it to RESUMED with the node tagged splashAgreementDialog on
 * screen.
 */
package com.velsano.toothbrush

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // The app's first requests go to the backend stand-in on 127.0.0.1.
    private val backend = Backend.start()

    /**
     * The empty rule launches nothing itself; it finds the Compose content of whichever activity
     * the test starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsWithTheAppAndShowsTheFirstRunAgreement() {
        assertTrue(RuntimeEnvironment.getApplication() is ToothbrushApp)
        // use closes the scenario when the block ends, even when an assertion fails.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            assertEquals(Lifecycle.State.RESUMED, scenario.state)
            compose.onNodeWithTag("splashAgreementDialog").assertExists()
        }
    }
}
