/*
 * Checks two navigation rules without launching the app. The first test builds a three-route
 * NavHost and checks when popBackStackSafely refuses a pop, moving Robolectric's system clock by
 * hand between the runOnIdle blocks. The second test feeds region picks through onRegionSelected
 * and reads back what that one call changes: the login route, ApiClient's endpoint config and the
 * stored preference.
 */
package com.velsano.toothbrush.navigation

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.ServiceEndpointConfigs
import com.velsano.toothbrush.ui.login.LoginRegion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The rules the navigation jobs rest on: debounced back, region → login route and endpoint. */
@RunWith(RobolectricTestRunner::class)
class NavigationRulesTest {
    /**
     * Compose rule that hosts the test NavHost; each runOnIdle block below runs after composition
     * has settled.
     */
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun backIsRefusedWithinHalfASecondOfTheLastPopAndOnTheFirstEntry() {
        // Assigned inside setContent, so it can only be read in the runOnIdle blocks that follow.
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, "a") { composable("a") {}; composable("b") {}; composable("c") {} }
        }
        // Builds the back stack a → b → c, so two pops are possible before the start destination
        // is reached.
        compose.runOnIdle { nav.navigate("b"); nav.navigate("c") }
        compose.runOnIdle {
            // c → b succeeds, and that pop becomes the reference time for the debounce.
            assertTrue(nav.popBackStackSafely())
            // Refused: the clock has not moved since the pop before it.
            assertFalse(nav.popBackStackSafely())
        }
        // Moves the clock 500 ms past the last pop, and this call allows b → a, so a pop 500 ms
        // later is no longer "within half a second".
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        compose.runOnIdle { assertTrue(nav.popBackStackSafely()) }
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        compose.runOnIdle {
            // Refused although the debounce window has passed, because "a" is the first entry and
            // nothing is under it.
            assertFalse(nav.popBackStackSafely())
            assertEquals("a", nav.currentDestination?.route)
        }
    }

    @Test
    fun regionPicksTheLoginRouteAndTheEndpoint() {
        // These are the preferences onRegionSelected writes to, read back on the last assertion.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("region_preferences", 0)
        val region = mutableStateOf("MainlandChina")
        // The state starts on MainlandChina so that this pick is a real change; UnitedStates with
        // language "en" should give the email login route and the North America MQTT domain.
        onRegionSelected(region, prefs, mutableStateOf("en"), LoginRegion.UnitedStates)
        assertEquals("email_login", loginRouteForRegion(selectedRegion(region)))
        // ApiClient's current endpoint config is global, so the region pick changes it for every
        // later call, and not only for the login screen.
        assertEquals(ServiceEndpointConfigs.NORTH_AMERICA_MQTT_DOMAIN, ApiClient.currentEndpointConfig().mqttDomain)
        assertEquals("en", ApiClient.currentEndpointConfig().acceptLanguage)
        // Switching back resets both the route and the MQTT domain, so the endpoint follows each
        // pick and does not keep the first one.
        onRegionSelected(region, prefs, mutableStateOf("zh-Hans"), LoginRegion.MainlandChina)
        assertEquals("phone_login", loginRouteForRegion(selectedRegion(region)))
        assertEquals(ServiceEndpointConfigs.DEFAULT_MQTT_DOMAIN, ApiClient.currentEndpointConfig().mqttDomain)
        // The preference stores the enum constant's name, the same string form that selectedRegion
        // reads from the state.
        assertEquals("MainlandChina", prefs.getString("selected_region", null))
        // A stored name the app does not know falls back to mainland China.
        assertEquals(LoginRegion.MainlandChina, selectedRegion(mutableStateOf("Mars")))
    }
}
