package com.velsano.toothbrush.data.provisioning

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.BackendSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import stubs.toothbrush.ToothbrushStandIn

/** The provisioning job on the toothbrush and backend stand-ins, with the phone's Wi-Fi from Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class ProvisioningRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    private val session = BackendSession()
    private var device = ToothbrushStandIn(did = "TB" + System.nanoTime() % 1_000_000, model = "T1")

    @Before
    fun phoneOnHomeWifi() {
        session.signIn()
        device.useAsDeviceAddress()
        // The phone is on the home router "Home", a validated Wi-Fi network.
        val home = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home") }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(home)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Attaches the Wi-Fi, internet and validated capabilities to whatever network is currently
        // active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    @After
    fun close() = device.close()

    /** Runs the job; the system joins the device AP when the app asks for it. */
    private fun provision(qrDid: String = device.did): ProvisioningState = runBlocking {
        val repository = ProvisioningRepository(
            ApiClient.deviceApi, WifiHelper(app), endpointConfigProvider = ApiClient::currentEndpointConfig
        )
        // The job runs concurrently inside runBlocking so the loop below can answer its network
        // request.
        val job = launch {
            repository.startProvisioning(
                ssid = "Home", password = "secret-24", uid = session.auth.currentUserId,
                displayName = "", expectedDeviceDid = qrDid, deviceModel = "t1"
            )
        }
        // Polls every 10 ms until the repository registers a network callback or the job ends
        // early. firstOrNull then copes with the case where no callback was ever registered.
        val callbacks = shadowOf(connectivity).networkCallbacks
        while (callbacks.isEmpty() && job.isActive) delay(10)
        // Reports a network as available, which stands in for the system joining the device's
        // access point.
        callbacks.firstOrNull()?.onAvailable(ShadowNetwork.newInstance(7))
        job.join()
        repository.state.value
    }

    private fun listedDevice() = runBlocking { ApiClient.deviceApi.getDevices(type = 2) }.data!!.devices
        .firstOrNull { it.did == device.did }

    @Test
    fun provisionedToothbrushIsBoundAndOnline() {
        device.joinsRouterAfterMs = 3_000 // not ready yet on the first polls
        val state = provision()

        assertEquals(ProvisioningPhase.SUCCESS, state.phase)
        assertEquals(device.did, state.deviceDid)
        assertEquals("secret-24", device.routerConfig!!["passwd"].asString)
        assertEquals(session.auth.currentUserId, device.routerConfig!!["uid"].asString)
        assertTrue(listedDevice()!!.isOnline)
        // An empty callback list means the job unregistered its request for the device's network
        // after finishing.
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty()) // the device AP request is released
    }

    @Test
    fun refusedKeyExchangeFailsWithoutSendingTheRouterConfig() {
        device.refuseKeyExchange = true

        val state = provision()

        assertEquals(ProvisioningPhase.FAILED, state.phase)
        assertEquals(ProvisioningPhase.KEY_EXCHANGE, state.failedAtPhase)
        assertTrue(state.errorMessage!!.contains("-4"))
        assertNull(device.routerConfig)
        assertNull(listedDevice())
    }

    @Test
    fun deviceOtherThanTheScannedOneGetsNoRouterConfig() {
        val state = provision(qrDid = "TB-OTHER")

        assertEquals(ProvisioningPhase.KEY_EXCHANGE, state.failedAtPhase)
        assertNull(device.routerConfig)
    }

    @Test
    fun deviceAlreadyBoundToTheUserIsNotReset() {
        assertEquals(ProvisioningPhase.SUCCESS, provision().phase)
        device.close()
        device = ToothbrushStandIn(did = device.did, model = "T1", factoryReset = 0).apply { useAsDeviceAddress() }

        assertEquals(ProvisioningPhase.SUCCESS, provision().phase)
        assertEquals(0, device.routerConfig!!["factory_reset"].asInt)
    }
}
