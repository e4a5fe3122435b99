/*
 * Joins the phone to a device's open access point, picked by SSID prefix, then releases it and
 * waits until real internet is back. On API 29+ a Wi-Fi NetworkRequest with a prefix specifier is
 * made and the process is bound to the network it yields. Below API 29 an open WifiConfiguration
 * is added for the first matching cached scan result, and a network-state broadcast confirms the
 * join. The instance keeps the request callback and the legacy network id between calls, so
 * disconnectFromDeviceAp must run on the same instance to release them. waitForInternetConnection
 * then suspends until the active network is validated and, when a prefix is given, is not the
 * device AP.
 */
package com.velsano.toothbrush.data.provisioning

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.PatternMatcher
import android.util.Log
import androidx.annotation.RequiresApi
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Reads the three capability flags from a capabilities object that may be null, where null counts
 * as all false, and leaves the decision to hasValidatedInternetState, which works on plain
 * booleans.
 */
fun hasValidatedInternet(
    capabilities: NetworkCapabilities?,
    currentSsid: String?,
    deviceApPrefix: String?
): Boolean {
    return hasValidatedInternetState(
        hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
        isValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
        isWifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
        currentSsid = currentSsid,
        deviceApPrefix = deviceApPrefix
    )
}

/**
 * Both INTERNET and VALIDATED must be present. A validated non-Wi-Fi network such as cellular
 * passes whatever the SSID is, while a validated Wi-Fi network passes only when the current SSID
 * does not look like the device AP.
 */
internal fun hasValidatedInternetState(
    hasInternet: Boolean,
    isValidated: Boolean,
    isWifi: Boolean,
    currentSsid: String?,
    deviceApPrefix: String?
): Boolean {
    if (!hasInternet || !isValidated) return false
    // Example: hasInternet, isValidated and isWifi all true, with an SSID matching the prefix,
    // gives false; the same inputs with isWifi=false give true.
    return !isWifi || !isDeviceApSsid(currentSsid, deviceApPrefix)
}

/**
 * Strips the surrounding double quotes that WifiManager puts on SSIDs, then trims whitespace; a
 * null or blank SSID is never a device AP. A null or blank prefix falls back to the built-in
 * default, and the default is always accepted alongside a custom prefix, both case-insensitively.
 * Example: "\"AbC-01\"" with prefix "abc" becomes AbC-01 and matches.
 */
fun isDeviceApSsid(ssid: String?, deviceApPrefix: String? = null): Boolean {
    val target = ssid?.removeSurrounding("\"")?.trim()?.takeIf(String::isNotBlank) ?: return false
    val prefix = deviceApPrefix?.trim()?.takeIf(String::isNotBlank) ?: "ino-Toothbrush"
    return target.startsWith(prefix, ignoreCase = true) ||
        target.startsWith("ino-Toothbrush", ignoreCase = true)
}

/**
 * Wi-Fi 连接辅助类
 * 用于连接设备热点并在配网完成后恢复网络
 * 支持 API 29+ (WifiNetworkSpecifier) 和旧版本 (WifiManager) 两种方式
 */
open class WifiHelper(private val context: Context) {

    companion object {
        private const val TAG = "WifiHelper"
        private const val DEFAULT_CONNECT_TIMEOUT_MS = 30_000L
        private const val DEFAULT_INTERNET_RECOVERY_TIMEOUT_MS = 45_000L
    }

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Taken from the application context, which outlives any Activity passed in as context.
     */
    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Set when the API 29+ request succeeds and cleared in disconnectFromDeviceAp.
     */
    private var connectedNetwork: Network? = null
    /**
     * Kept so that disconnectFromDeviceAp can unregister the request callback, which also
     * withdraws the network request.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Id from addNetwork on the legacy path; while non-null, a configuration added here still has
     * to be removed by releaseLegacyNetwork.
     */
    private var legacyNetId: Int? = null

    /**
     * 连接到设备热点（API 29+ 使用 WifiNetworkSpecifier）
     *
     * @param ssidPrefix 设备热点的 SSID 前缀
     * @param timeoutMs 连接超时时间
     * @throws WifiConnectionException 连接失败时抛出
     */
    @Throws(WifiConnectionException::class)
    open suspend fun connectToDeviceAp(
        ssidPrefix: String,
        timeoutMs: Long = DEFAULT_CONNECT_TIMEOUT_MS
    ) {
        // On expiry, withTimeout cancels the inner suspension, which runs its invokeOnCancellation
        // cleanup first. The timeout and any SecurityException are then rethrown as
        // WifiConnectionException. A WifiConnectionException raised inside, by onUnavailable or by
        // the legacy checks, passes through unchanged.
        try {
            Log.d(TAG, "Connecting to device AP, prefix=$ssidPrefix, sdk=${Build.VERSION.SDK_INT}")
            withTimeout(timeoutMs) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    connectApi29Plus(ssidPrefix)
                } else {
                    connectLegacy(ssidPrefix)
                }
            }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            throw WifiConnectionException("连接设备热点超时，请确认已允许系统连接弹窗并且设备已进入配网模式", e)
        } catch (e: SecurityException) {
            throw WifiConnectionException("缺少附近Wi-Fi权限，请在系统设置中允许后重试", e)
        }
    }

    /**
     * API 29+ 使用 WifiNetworkSpecifier 连接
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private suspend fun connectApi29Plus(ssidPrefix: String) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val specifier = WifiNetworkSpecifier.Builder()
                .setSsidPattern(PatternMatcher(ssidPrefix, PatternMatcher.PATTERN_PREFIX))
                .build()

            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier)
                .build()

            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.d(TAG, "Connected to device AP via network: $network")
                    connectedNetwork = network
                    // 绑定进程到设备热点网络，确保后续 HTTP 请求走该网络
                    connectivityManager.bindProcessToNetwork(network)
                    // Resuming a continuation that has already finished throws, so the check stops
                    // a later onAvailable, or one that races with cancellation, from doing so.
                    if (continuation.isActive) {
                        continuation.resume(Unit)
                    }
                }

                // Fires when the request cannot be met, for instance when the user declines the
                // system connect dialog; the failure surfaces from connectToDeviceAp as this
                // exception.
                override fun onUnavailable() {
                    Log.w(TAG, "Device AP unavailable")
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            WifiConnectionException("无法连接到设备热点，请确认设备已进入配网模式")
                        )
                    }
                }

                // A lost connection is only logged. The coroutine may already have resumed, and
                // the callback stays registered until disconnectFromDeviceAp.
                override fun onLost(network: Network) {
                    Log.w(TAG, "Device AP connection lost")
                }
            }

            // Stored before requestNetwork so the callback can be unregistered later by
            // disconnectFromDeviceAp.
            networkCallback = callback
            connectivityManager.requestNetwork(request, callback)

            // On a timeout or on caller cancellation, unregistering here withdraws the pending
            // request so the system stops trying to join the AP.
            continuation.invokeOnCancellation {
                try {
                    connectivityManager.unregisterNetworkCallback(callback)
                } catch (_: Exception) {
                    // 忽略取消时的回调注销失败
                }
            }
        }
    }

    /**
     * 旧版本（API < 29）使用 WifiManager 连接
     * 注意：旧版本 Android 没有 WifiNetworkSpecifier，
     * 使用已弃用的 WifiConfiguration 方式连接热点。
     */
    @Suppress("DEPRECATION")
    private suspend fun connectLegacy(ssidPrefix: String) {
        // Turns Wi-Fi on if it is off, picks the first cached scan result whose SSID starts with
        // the prefix, adds it as an open network, and waits for a broadcast showing that exact
        // SSID connected.
        suspendCancellableCoroutine<Unit> { continuation ->
            if (!wifiManager.isWifiEnabled) {
                @Suppress("DEPRECATION")
                wifiManager.isWifiEnabled = true
            }

            // 尝试从扫描结果中找到目标热点
            // 注意：扫描可能不会立即返回，这里简化处理
            val scanResults = wifiManager.scanResults
            // Uses a case-sensitive startsWith on the cached list and starts no new scan, so an AP
            // that is missing from the last system scan is reported as not found.
            val targetSsid = scanResults!!
                .firstOrNull { it.SSID.startsWith(ssidPrefix) }
                ?.SSID

            // Failing before addNetwork leaves nothing to clean up; resuming with the exception
            // ends the suspension at once.
            if (targetSsid == null) {
                continuation.resumeWithException(
                    WifiConnectionException("未找到设备热点（前缀: $ssidPrefix），请确认设备已进入配网模式")
                )
                return@suspendCancellableCoroutine
            }

            // 旧版本使用 WifiConfiguration (已弃用但仍可用)
            val wifiConfig = WifiConfiguration().apply {
                // WifiConfiguration expects a plain-text SSID in quotes. The receiver strips the
                // quotes from the connected SSID before comparing it with the unquoted scan value.
                SSID = "\"$targetSsid\""
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) // 开放网络
            }

            val netId = wifiManager.addNetwork(wifiConfig)
            // -1 is the failure value of addNetwork; legacyNetId is still unset, so there is
            // nothing to release.
            if (netId == -1) {
                continuation.resumeWithException(
                    WifiConnectionException("添加 Wi-Fi 配置失败")
                )
                return@suspendCancellableCoroutine
            }

            // Recorded before connecting, so both cancellation and disconnectFromDeviceAp can
            // remove the added configuration.
            legacyNetId = netId

            // 使用线程安全的 AtomicBoolean，防止多次注销 BroadcastReceiver
            val receiverUnregistered = AtomicBoolean(false)

            // 监听连接状态变化
            val receiver = object : android.content.BroadcastReceiver() {
                // Every Wi-Fi state change arrives here, including joins to other networks. Only a
                // connection whose SSID equals the chosen scan SSID resumes; other broadcasts are
                // ignored and the wait goes on until the timeout.
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    val networkInfo =
                        intent?.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                    if (networkInfo?.isConnected == true) {
                        val currentSsid = wifiManager.connectionInfo?.ssid?.removeSurrounding("\"")
                        if (currentSsid == targetSsid) {
                            Log.d(TAG, "Connected to device AP (legacy): $targetSsid")
                            // 注销 receiver，只注销一次
                            if (receiverUnregistered.compareAndSet(false, true)) {
                                try {
                                    context.unregisterReceiver(this)
                                } catch (_: Exception) {}
                            }
                            // Stops a broadcast that arrives after timeout cancellation from
                            // resuming the continuation.
                            if (continuation.isActive) {
                                continuation.resume(Unit)
                            }
                        }
                    }
                }
            }

            // Registered before the connect calls below, so the broadcast they cause cannot be
            // missed.
            val filter = IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            context.registerReceiver(receiver, filter)

            // On cancellation, unregisters the receiver unless the success path already did, then
            // removes the added network and restores the others.
            continuation.invokeOnCancellation {
                if (receiverUnregistered.compareAndSet(false, true)) {
                    try {
                        context.unregisterReceiver(receiver)
                    } catch (_: Exception) {}
                }
                try {
                    releaseLegacyNetwork()
                } catch (_: Exception) {}
            }

            // 触发连接
            wifiManager.disconnect()
            // After the disconnect, enableNetwork with true selects this network and disables the
            // other saved ones, so the phone does not fall back to its usual network; reconnect
            // starts the join.
            wifiManager.enableNetwork(netId, true)
            wifiManager.reconnect()
        }
    }

    /**
     * 断开设备热点连接
     */
    open fun disconnectFromDeviceAp() {
        // Unbinds the process first so new sockets use the default network, then withdraws the API
        // 29+ request and removes any legacy configuration. Exceptions are logged, not thrown, so
        // callers need no try block.
        try {
            connectivityManager.bindProcessToNetwork(null)
            networkCallback?.let {
                connectivityManager.unregisterNetworkCallback(it)
                networkCallback = null
            }
            // Does nothing when legacyNetId is null, as on API 29+ or after an earlier release.
            releaseLegacyNetwork()
            connectedNetwork = null
            Log.d(TAG, "Disconnected from device AP")
        } catch (e: Exception) {
            Log.w(TAG, "Error disconnecting from device AP: ${e.message}")
        }
    }

    /**
     * 等待系统网络恢复真实公网可用。
     * 传入设备热点前缀时排除设备热点；否则使用普通公网连接。
     */
    @Throws(WifiConnectionException::class)
    open suspend fun waitForInternetConnection(
        timeoutMs: Long = DEFAULT_INTERNET_RECOVERY_TIMEOUT_MS,
        deviceApPrefix: String? = null
    ) {
        try {
            // Fast path: returns at once, without registering a callback, when the current active
            // network already qualifies.
            val currentNetwork = connectivityManager.activeNetwork
            if (hasUsableInternet(currentNetwork, deviceApPrefix)) {
                return
            }

            // Times out after timeoutMs (45 s by default), and the timeout is reported as
            // WifiConnectionException.
            withTimeout(timeoutMs) {
                suspendCancellableCoroutine<Unit> { continuation ->
                    val resumed = AtomicBoolean(false)
                    // Both events check the system's active network again rather than the network
                    // argument, because this callback fires for every network with INTERNET,
                    // default or not.
                    val callback = object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            maybeResume()
                        }

                        override fun onCapabilitiesChanged(
                            network: Network,
                            networkCapabilities: NetworkCapabilities
                        ) {
                            maybeResume()
                        }

                        private fun maybeResume() {
                            if (!continuation.isActive) return
                            val activeNetwork = connectivityManager.activeNetwork
                            val hasUsableNetwork = hasUsableInternet(
                                activeNetwork,
                                deviceApPrefix
                            )
                            // The resumed flag lets only one of this callback and the check after
                            // registration unregister and resume.
                            if (hasUsableNetwork && resumed.compareAndSet(false, true)) {
                                try {
                                    connectivityManager.unregisterNetworkCallback(this)
                                } catch (_: Exception) {
                                }
                                continuation.resume(Unit)
                            }
                        }
                    }

                    // Matches every network with INTERNET; validation and the device-AP exclusion
                    // are checked in hasUsableInternet, not in the request.
                    val request = NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build()
                    connectivityManager.registerNetworkCallback(request, callback)

                    // Checked again right after registering. This covers a network that became
                    // usable after the fast-path check, and resumes without waiting for a
                    // callback.
                    val activeNetwork = connectivityManager.activeNetwork
                    val hasUsableNetwork = hasUsableInternet(
                        activeNetwork,
                        deviceApPrefix
                    )
                    if (hasUsableNetwork && continuation.isActive && resumed.compareAndSet(false, true)) {
                        try {
                            connectivityManager.unregisterNetworkCallback(callback)
                        } catch (_: Exception) {
                        }
                        continuation.resume(Unit)
                    }

                    // Runs only if the coroutine is cancelled before it resumes, as withTimeout
                    // does on expiry.
                    continuation.invokeOnCancellation {
                        try {
                            connectivityManager.unregisterNetworkCallback(callback)
                        } catch (_: Exception) {
                        }
                    }
                }
            }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            // The timeout is converted so callers see a single exception type for a failed
            // recovery.
            throw WifiConnectionException(
                "网络尚未恢复，无法注册设备，请确认手机已重新连接可用 Wi-Fi 或移动网络",
                e
            )
        }
    }

    /**
     * 获取当前连接的 Wi-Fi SSID
     */
    @Suppress("DEPRECATION")
    open fun getCurrentSsid(): String? {
        // Without location permission the system can return a placeholder instead of the name;
        // only a SecurityException yields null here.
        return try {
            wifiManager.connectionInfo
                ?.ssid
                ?.removeSurrounding("\"")
        } catch (e: SecurityException) {
            Log.w(TAG, "Unable to read current SSID: ${e.message}")
            null
        }
    }

    /**
     * 检测当前 Wi-Fi SSID，只做展示辅助。
     *
     * Android 在缺少定位权限时会返回 `<unknown ssid>`；该值不能用于触发权限或阻止注册。
     */
    open val detectedSsid: String? get() {
        // Blank values, the placeholder and the literal 0x all become null, so callers only see a
        // real network name.
        val ssid = getCurrentSsid()
        return ssid?.takeIf {
            it.isNotBlank() && it != "<unknown ssid>" && it != "0x"
        }
    }

    /**
     * Clears legacyNetId before touching WifiManager, so repeat calls from cancellation and
     * disconnect return at the first line. It then removes the added network, re-enables every
     * saved network without disabling the others, and reconnects so the phone can rejoin its usual
     * network.
     */
    @Suppress("DEPRECATION")
    private fun releaseLegacyNetwork() {
        val id = legacyNetId ?: return
        legacyNetId = null
        wifiManager.removeNetwork(id)
        wifiManager.configuredNetworks?.forEach { wifiManager.enableNetwork(it.networkId, false) }
        wifiManager.reconnect()
    }

    private fun hasUsableInternet(
        network: Network?,
        deviceApPrefix: String?
    ): Boolean {
        // A null network, or one with no capabilities, counts as unusable.
        val currentNetwork = network ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(currentNetwork) ?: return false
        return hasValidatedInternet(
            capabilities = capabilities,
            currentSsid = getCurrentSsid(),
            deviceApPrefix = deviceApPrefix
        )
    }
}
