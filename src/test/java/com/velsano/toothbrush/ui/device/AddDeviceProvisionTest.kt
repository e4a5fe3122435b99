/*
 * Runs Wi-Fi provisioning from AddDeviceProvisionScreen through to DeviceScreen's list.
 * Robolectric shadows report a validated home Wi-Fi with a known SSID and answer the app's network
 * requests. A local device object receives the router settings and can be told to refuse the key
 * exchange. The test types the password, moves through the connect steps, forces one failed
 * attempt and retries. Success switches the content to the device list once the new device is
 * listed, and the test checks what the device received and that the list shows it online.
 */
package com.velsano.toothbrush.ui.device

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.data.provisioning.ProvisioningRepository
import com.velsano.toothbrush.data.provisioning.WifiHelper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import stubs.toothbrush.ToothbrushStandIn

/**
 * Wi-Fi provisioning from AddDeviceProvisionScreen to the home list: the phone is on the home
 * Wi-Fi (Robolectric's shadows), the system joins the device hotspot when asked, the toothbrush
 * stand-in answers over UDP on 127.0.0.1 and then comes online on the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class AddDeviceProvisionTest {
    /**
     * The rule's ComponentActivity hosts whichever screen the test's state selects.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Signed in when the test class is created, so the provisioning view model has a current user
     * id to send.
     */
    private val session = BackendSession().apply { signIn() }
    /**
     * The last 8 digits of nanoTime give the device id a fresh suffix on each run.
     */
    private val did = "TB-P" + System.nanoTime().toString().takeLast(8)
    private val device = ToothbrushStandIn(did = did, model = "T1")
        .apply { useAsDeviceAddress() }
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Closes the device after every test, whether it passed or failed.
     */
    @After
    fun close() = device.close()

    /**
     * 20 s, because provisioning goes through several network steps; each poll idles Compose
     * before checking.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); condition() }

    /**
     * runCatching turns a missing node into false, so this can serve as a wait condition.
     */
    private fun hasText(text: String) = runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess

    /** The system's side of WifiNetworkSpecifier: the device hotspot request is answered as joined. */
    private fun joinDeviceHotspotWhenAsked(run: AddDeviceProvisionViewModel) = waitFor {
        // Stops at once with the view model's error if provisioning has already failed, instead of
        // waiting out the timeout.
        run.uiState.value.let { check(it.connectionPhase != ConnectionPhase.FAILED) { "failed early: ${it.errorMessage}" } }
        // Each registered network callback is told a network is available, which acts as the
        // system joining the hotspot; callbacks already told are told again on later polls.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        // Done once the app has registered at least one callback, that is, once it has asked for
        // the hotspot.
        shadowOf(connectivity).networkCallbacks.isNotEmpty()
    }

    @Test
    fun provisionsTheToothbrushWhichThenShowsOnlineInTheList() {
        // The SSID is read only with location permission, so it is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The SSID the screen should show and send to the device.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home 2.4G") })
        // Wi-Fi transport with internet and validated capabilities makes the active network look
        // like a working home Wi-Fi.
        val homeWifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, homeWifi)

        // One WifiHelper is shared by the repository and the view model, so both see the same
        // network state.
        val wifiHelper = WifiHelper(app)
        val provisionViewModel = AddDeviceProvisionViewModel(
            ProvisioningRepository(ApiClient.deviceApi, wifiHelper, endpointConfigProvider = ApiClient::currentEndpointConfig),
            session.auth,
            wifiHelper,
        )
        // A separate view model for the home list that the flow ends on.
        val deviceViewModel = DeviceViewModel(DeviceRepository(ApiClient.deviceApi))
        // As the QR path does before it opens this screen.
        provisionViewModel.startProvisioning(deviceName = "Kids brush", productModel = "T1", expectedDeviceDid = did)
        // Compose state, so setting it after success swaps the provisioning screen for the list.
        var home by mutableStateOf(false)
        compose.setContent {
            if (home) {
                DeviceScreen(viewModel = deviceViewModel)
            } else {
                // On success the list reloads until the new device appears, and only then switches
                // to it, so the later assertions do not race the backend.
                AddDeviceProvisionScreen(provisionViewModel, onProvisionSuccess = { deviceDid ->
                    MainScope().launch { deviceViewModel.loadDevicesUntilDeviceVisible(deviceDid); home = true }
                })
            }
        }

        // The screen has read the home SSID from the shadowed Wi-Fi info.
        waitFor { hasText("Home 2.4G") }
        compose.onNodeWithTag("provisionPasswordInput").performTextInput("secret-24")
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("去连接").performClick()

        // A device that refuses the handshake fails the first step; a retry then goes through.
        device.refuseKeyExchange = true
        joinDeviceHotspotWhenAsked(provisionViewModel)
        waitFor { hasText("重试") }
        // The error text belongs to the phone-to-device step, which shows the failure happened at
        // the handshake.
        compose.onNodeWithText("手机连接设备失败").assertExists()
        device.refuseKeyExchange = false
        compose.onNodeWithText("重试").performClick()
        // The retry asks for the hotspot again, so the network request has to be answered once
        // more.
        joinDeviceHotspotWhenAsked(provisionViewModel)
        waitFor { hasText("完成") }
        // The device received the home SSID and the typed password unchanged.
        assertEquals("Home 2.4G" to "secret-24", device.routerConfig!!["ssid"].asString to device.routerConfig!!["passwd"].asString)
        // The router config also carries the signed-in user's id, which binds the device to this
        // account.
        assertEquals(session.auth.currentUserId, device.routerConfig!!["uid"].asString)

        compose.onNodeWithText("完成").performClick()
        waitFor { hasText("Kids brush") }
        // findDevice reads the list view model's state, where the device must be marked online.
        assertTrue(deviceViewModel.findDevice(did)!!.isOnline)
    }
}
