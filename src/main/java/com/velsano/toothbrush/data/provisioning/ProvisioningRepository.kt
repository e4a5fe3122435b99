/*
 * Runs the app side of Wi-Fi provisioning for a toothbrush and publishes progress as a
 * `ProvisioningState` flow. `startProvisioning` drives a fixed sequence. It reads the user's bound
 * devices from the server, then joins the device's soft AP. Over UDP it exchanges public keys and
 * sends the encrypted router credentials. It then leaves the AP, waits for internet, optionally
 * registers the device and polls the cloud until the device reports ready. `CryptoHelper` carries
 * the key pair and shared key from the key exchange into the config encryption, so those two steps
 * must run in that order. `reset` clears that crypto state, closes the UDP transport, leaves the
 * AP and restores the initial state.
 */
package com.velsano.toothbrush.data.provisioning

import android.util.Base64
import android.util.Log
import com.velsano.toothbrush.data.network.ServiceEndpointConfig
import com.velsano.toothbrush.data.network.ServiceEndpointConfigs
import com.velsano.toothbrush.data.network.toApiException
import com.google.gson.Gson
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeout

class ProvisioningRepository(
    private val deviceApi: DeviceApiService,
    private val wifiHelper: WifiHelper,
    private val udpTransport: UdpTransport = UdpTransport(),
    private val cryptoHelper: CryptoHelper = CryptoHelper(),
    private val endpointConfigProvider: () -> ServiceEndpointConfig = { ServiceEndpointConfigs.Default },
    private val gson: Gson = ProvisioningJson.gson
) {

    // Only this class writes the state. Each phase change copies the previous state, so fields
    // such as `deviceDid` survive later phase updates.
    private val _state = MutableStateFlow(ProvisioningState())
    val state: StateFlow<ProvisioningState> = _state.asStateFlow()

    // Any non-cancellation failure is caught here and turned into a FAILED state rather than
    // thrown, so callers observe the outcome through `state`. `apPrefix` is derived from
    // `deviceModel` when the caller does not pass it.
    suspend fun startProvisioning(
        ssid: String,
        password: String,
        uid: String,
        displayName: String,
        expectedDeviceDid: String? = null,
        deviceModel: String?,
        apPrefix: String = deviceModel.orEmpty().toSoftApPrefix()
    ) {
        try {
            Log.d(TAG, "Start provisioning, model=$deviceModel, apPrefix=$apPrefix")
            // The bound-device list is fetched before the phone joins the device AP. After key
            // exchange it is used to check whether the returned DID already belongs to the user.
            val boundDeviceIds = fetchBoundToothbrushDeviceIds()
            Log.d(TAG, "Fetched bound toothbrush devices, count=${boundDeviceIds.size}")

            updatePhase(ProvisioningPhase.CONNECTING_AP)
            wifiHelper.connectToDeviceAp(ssidPrefix = apPrefix)
            Log.d(TAG, "Phase 1 complete: connected to device AP")

            updatePhase(ProvisioningPhase.KEY_EXCHANGE)
            val keyExchangeResult = performKeyExchange(
                expectedDeviceDid = expectedDeviceDid,
                expectedDeviceModel = deviceModel
            )
            val did = keyExchangeResult.did
            _state.update { it.copy(deviceDid = did) }
            Log.d(TAG, "Phase 2 complete: key exchange done, DID=$did")
            // `resolveFactoryResetForConfig` decides the flag from the device's own value and this
            // membership. Only a result of 1 leads to server registration in phase 5.
            val isBoundToCurrentUser = did in boundDeviceIds
            val factoryReset = resolveFactoryResetForConfig(
                deviceFactoryReset = keyExchangeResult.factoryReset,
                isBoundToCurrentUser = isBoundToCurrentUser
            )
            val shouldBindDevice = factoryReset == 1
            Log.d(
                TAG,
                "Provisioning bind decision: deviceFactoryReset=${keyExchangeResult.factoryReset}, isBoundToCurrentUser=$isBoundToCurrentUser, factoryReset=$factoryReset, shouldBindDevice=$shouldBindDevice"
            )

            updatePhase(ProvisioningPhase.TRANSFERRING_CONFIG)
            sendWifiConfig(
                ssid = ssid,
                password = password,
                uid = uid,
                did = did,
                factoryReset = factoryReset
            )
            Log.d(TAG, "Phase 3 complete: WiFi config sent")

            // The UDP transport is closed before leaving the AP, because no further device-local
            // messages are sent after the config.
            udpTransport.close()
            wifiHelper.disconnectFromDeviceAp()

            // Server registration and polling both need the phone's normal connection, so they
            // only start after this wait returns.
            wifiHelper.waitForInternetConnection(deviceApPrefix = apPrefix)
            Log.d(TAG, "Phase 4 complete: internet connection restored")

            if (shouldBindDevice) {
                updatePhase(ProvisioningPhase.SERVER_REGISTER)
                addDeviceOnServer(did = did, displayName = displayName, model = deviceModel)
                Log.d(TAG, "Phase 5 complete: server register done")
            } else {
                Log.d(TAG, "Phase 5 skipped: device already bound to current user")
            }

            updatePhase(ProvisioningPhase.POLLING_RESULT)
            pollProvisionStatus(did = did)
            Log.d(TAG, "Phase 6 complete: provisioning success")

            updatePhase(ProvisioningPhase.SUCCESS)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Provisioning failed: ${e.message}", e)
            udpTransport.close()
            wifiHelper.disconnectFromDeviceAp()
            // `failedAtPhase` takes the phase current at the moment of failure. For example, an
            // exception inside `sendWifiConfig` records TRANSFERRING_CONFIG.
            _state.update {
                it.copy(
                    phase = ProvisioningPhase.FAILED,
                    errorMessage = e.message ?: "Provisioning failed",
                    failedAtPhase = it.phase
                )
            }
        }
    }

    // The checks run in a fixed order: response code, DID validity, expected DID (skipped when
    // null or blank), then product model. The shared key is derived only after all of them pass,
    // so a mismatched device never gets a session key.
    private suspend fun performKeyExchange(
        expectedDeviceDid: String? = null,
        expectedDeviceModel: String? = null
    ): KeyExchangeResult {
        val appPubKey = cryptoHelper.generateKeyPair()
        val appPubKeyBase64 = cryptoHelper.getPublicKeyBase64()

        // `length` is the raw public-key byte count from `generateKeyPair`, not the length of the
        // Base64 text.
        val request = KeyExchangeRequest(
            value = appPubKeyBase64,
            length = appPubKey.size
        )

        val response = udpTransport.sendAndReceive(
            request = request,
            responseType = KeyExchangeResponse::class.java
        )

        if (response.code != "0") {
            throw ProvisioningException(keyExchangeErrorMessage(response.code))
        }

        if (!response.hasValidDid()) {
            throw ProvisioningException("设备返回的 DID 无效")
        }

        if (!expectedDeviceDid.isNullOrBlank() && response.did != expectedDeviceDid) {
            throw ProvisioningException("设备二维码与当前设备不匹配")
        }

        if (!response.matchesExpectedProductModel(expectedDeviceModel)) {
            throw ProvisioningException("所选产品与当前设备不匹配")
        }

        cryptoHelper.computeSharedKeyFromBase64(response.value)

        return KeyExchangeResult(
            did = response.did,
            factoryReset = response.factoryReset
        )
    }

    // Null and blank DIDs are dropped, and duplicates collapse in the set. Any failure, including
    // the API error thrown inside the try, is rethrown as a `ProvisioningException` with the
    // original exception kept as its cause.
    private suspend fun fetchBoundToothbrushDeviceIds(): Set<String> {
        return try {
            val response = deviceApi.getDevices(type = TOOTHBRUSH_DEVICE_TYPE)
            if (!response.isSuccess || response.data == null) {
                throw response.toApiException("获取已绑定设备列表失败")
            }
            response.data.devices
                .mapNotNull { it.did?.takeIf { did -> did.isNotBlank() } }
                .toSet()
        } catch (e: Exception) {
            throw ProvisioningException(
                "获取已绑定设备列表失败，请检查网络后重试",
                e
            )
        }
    }

    // Only DNS failures are retried, up to 3 attempts with 1.5 s between them. For example,
    // failures on attempts 0 and 1 each wait 1.5 s, and a failure on attempt 2 throws the DNS
    // message. Any other error, such as a server rejection, is rethrown at once.
    private suspend fun addDeviceOnServer(
        did: String,
        displayName: String,
        model: String?
    ) {
        var lastException: Exception? = null

        repeat(SERVER_REGISTER_MAX_ATTEMPTS) { attempt ->
            try {
                val response = deviceApi.addDevice(
                    request = AddDeviceRequest(
                        displayName = displayName.ifBlank { model.orEmpty() },
                        did = did,
                        region = DEFAULT_DEVICE_BIND_REGION,
                        timezone = DEFAULT_IOT_TIMEZONE
                    )
                )
                if (!response.isSuccess) {
                    throw response.toApiException("设备注册失败")
                }
                return
            } catch (e: Exception) {
                lastException = e
                if (!isRetryableRegisterNetworkError(e)) {
                    throw e
                }
                if (attempt == SERVER_REGISTER_MAX_ATTEMPTS - 1) {
                    throw ProvisioningException(
                        "网络 DNS 尚未恢复，无法注册设备，请稍后重试",
                        e
                    )
                }
                Log.w(TAG, "Device register network attempt ${attempt + 1} failed: ${e.message}")
                delay(SERVER_REGISTER_RETRY_DELAY_MS)
            }
        }

        lastException?.let { throw it }
    }

    // Walks the whole cause chain. A wrapper around an `IOException` whose cause is an
    // `UnknownHostException` still counts as a match.
    private fun hasUnknownHostCause(throwable: Throwable?): Boolean {
        var current = throwable
        while (current != null) {
            if (current is UnknownHostException) {
                return true
            }
            current = current.cause
        }
        return false
    }

    private fun isRetryableRegisterNetworkError(e: Exception): Boolean {
        return hasUnknownHostCause(e)
    }

    private suspend fun sendWifiConfig(
        ssid: String,
        password: String,
        uid: String,
        did: String,
        factoryReset: Int
    ) {
        // The timestamp is in whole seconds: 12_345_678 ms becomes "12345".
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // The endpoint provider is read on every send, so the MQTT domain reflects the
        // configuration at that moment.
        val endpointConfig = endpointConfigProvider()

        val payload = WifiConfigPayload(
            ssid = ssid,
            passwd = password,
            uid = uid,
            timestamp = timestamp,
            domain = endpointConfig.mqttDomain,
            region = DEFAULT_IOT_REGION,
            timezone = DEFAULT_IOT_TIMEZONE,
            timezoneOffsetSeconds = currentTimezoneOffsetSeconds(),
            factoryReset = factoryReset
        )

        val payloadJson = gson.toJson(payload)
        // The encryption uses the shared key derived in `performKeyExchange`, so it fails or
        // differs if the key exchange has not run first.
        val encrypted = cryptoHelper.encryptAes256Cbc(payloadJson, did)
        // NO_WRAP keeps the ciphertext free of line breaks inside the JSON field. length is the
        // raw byte count, not the Base64 length: 48 bytes encode to 64 characters, but 48 is sent.
        val encryptedBase64 = Base64.encodeToString(encrypted, Base64.NO_WRAP)

        val request = ConfigRouterRequest(
            value = encryptedBase64,
            length = encrypted.size
        )

        val response = try {
            udpTransport.sendAndReceive(
                request = request,
                responseType = ConfigRouterResponse::class.java
            )
        } catch (e: UdpCommunicationException) {
            // If the datagram left the phone but no reply arrived, the config is treated as
            // possibly applied. Cloud polling then decides success, and only an unsent request
            // fails here.
            if (!e.requestWasSent) throw e
            Log.w(
                TAG,
                "WiFi config was sent but acknowledgement was not received; continuing with internet recovery and cloud polling"
            )
            return
        }

        // Only "0" counts as success. Codes "1" and "2" get specific messages, and any other code
        // is reported verbatim.
        when (response.code) {
            "0" -> { /* success */ }
            "1" -> throw ProvisioningException("Device version mismatch")
            "2" -> throw ProvisioningException("Config transfer failed")
            else -> throw ProvisioningException(
                "WiFi config transfer failed, error code: ${response.code}"
            )
        }
    }

    // Success needs a successful response, non-null data and `isProvisioningReady()`. Every other
    // outcome falls through to the delay. In the worst case, 15 timeouts of 20 s each plus 15
    // pauses of 2 s add up to about 330 s before the timeout error.
    private suspend fun pollProvisionStatus(did: String) {
        repeat(POLL_MAX_ATTEMPTS) {
            try {
                // Each attempt is capped at 20 s and is followed by a 2 s pause, so fast failures
                // or not-ready replies still give the device about 30 s to come online.
                val response = withTimeout(POLL_REQUEST_TIMEOUT_MS) {
                    deviceApi.getDeviceInfo(
                        did = did,
                        source = DirectDeviceStatusSource
                    )
                }
                if (response.isSuccess && response.data != null && response.data.isProvisioningReady()) {
                    return
                }
            } catch (e: TimeoutCancellationException) {
                Log.w(TAG, "Poll request timed out after ${POLL_REQUEST_TIMEOUT_MS}ms")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Poll attempt failed: ${e.message}")
            }
            delay(POLL_INTERVAL_MS)
        }
        throw ProvisioningException("配网超时，请检查设备网络连接")
    }

    private fun updatePhase(phase: ProvisioningPhase) {
        // Entering a new phase clears any earlier error message.
        _state.update { it.copy(phase = phase, errorMessage = null) }
    }

    fun reset() {
        cryptoHelper.reset()
        udpTransport.close()
        wifiHelper.disconnectFromDeviceAp()
        _state.value = ProvisioningState()
    }

    companion object {
        private const val TAG = "ProvisioningRepo"
        /**
         * Passed as `type` when listing bound devices, so only devices of this type count toward
         * the bind decision.
         */
        private const val TOOTHBRUSH_DEVICE_TYPE = 2
        /**
         * The upper-case region goes to the server bind request, while the lower-case
         * `DEFAULT_IOT_REGION` goes into the device config payload.
         */
        private const val DEFAULT_DEVICE_BIND_REGION = "CN"
        private const val DEFAULT_IOT_REGION = "cn"
        private const val DEFAULT_IOT_TIMEZONE = "Asia/Shanghai"

        private const val SERVER_REGISTER_MAX_ATTEMPTS = 3
        private const val SERVER_REGISTER_RETRY_DELAY_MS = 1500L
        private const val POLL_REQUEST_TIMEOUT_MS = 20_000L
        private const val POLL_MAX_ATTEMPTS = 15
        private const val POLL_INTERVAL_MS = 2_000L
        /**
         * Sent as `source` on every status poll.
         */
        private const val DirectDeviceStatusSource = "device"
    }
}
