package com.velsano.toothbrush.data.provisioning

import android.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.toothbrush.ToothbrushStandIn

/** The key exchange and the encrypted router config, as the app sends them, read by the toothbrush stand-in. */
@RunWith(RobolectricTestRunner::class)
class ToothbrushHandshakeTest {
    // A did longer than 16 bytes: the IV takes its first 16.
    private val device = ToothbrushStandIn(did = "TB-20240601-000042-X", model = "T1").apply { useAsDeviceAddress() }

    @After
    fun close() = device.close()

    @Test
    fun sharedKeyEncryptsTheRouterConfigTheDeviceDecrypts() = runBlocking {
        val crypto = CryptoHelper()
        val udp = UdpTransport()
        // The returned public key's byte count is sent as length beside its Base64 form.
        val publicKey = crypto.generateKeyPair()
        val reply = udp.sendAndReceive(
            KeyExchangeRequest(value = crypto.getPublicKeyBase64(), length = publicKey.size),
            KeyExchangeResponse::class.java
        )
        assertEquals("0", reply.code)
        assertEquals(device.did, reply.did)
        assertEquals("T1", reply.resolvedProductModel())
        // Derives the shared key from the device's Base64 public key; the router config below is
        // encrypted with it.
        crypto.computeSharedKeyFromBase64(reply.value)

        // The password holds non-ASCII letters and the characters & < > to show they survive JSON
        // encoding and encryption intact.
        val payload = WifiConfigPayload(
            ssid = "Home 2.4G", passwd = "pässwörd&<1>", uid = "u-7", timestamp = "1700000000",
            domain = "127.0.0.1:30883", region = "cn", timezone = "Asia/Shanghai",
            timezoneOffsetSeconds = 28800, factoryReset = 1
        )
        val encrypted = crypto.encryptAes256Cbc(ProvisioningJson.gson.toJson(payload), reply.did)
        // The ciphertext goes without line breaks (NO_WRAP), and length is the raw ciphertext
        // size, not the Base64 length.
        val ack = udp.sendAndReceive(
            ConfigRouterRequest(value = Base64.encodeToString(encrypted, Base64.NO_WRAP), length = encrypted.size),
            ConfigRouterResponse::class.java
        )
        udp.close()

        assertEquals("0", ack.code)
        val config = device.routerConfig!!
        assertEquals("pässwörd&<1>", config["passwd"].asString)
        // 28800 seconds is UTC+8, matching Asia/Shanghai.
        assertEquals(28800, config["tz_offset_sec"].asInt)
        assertEquals("Asia/Shanghai", config["timezone"].asString)
    }
}
