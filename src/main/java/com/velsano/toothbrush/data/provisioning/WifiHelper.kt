package com.velsano.toothbrush.data.provisioning

import android.net.NetworkCapabilities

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

internal fun hasValidatedInternetState(
    hasInternet: Boolean,
    isValidated: Boolean,
    isWifi: Boolean,
    currentSsid: String?,
    deviceApPrefix: String?
): Boolean {
    if (!hasInternet || !isValidated) return false
    // A validated network still fails if it is Wi-Fi joined to the device's own access point;
    // other transports skip the SSID check.
    return !isWifi || !currentSsid.isDeviceApSsid(deviceApPrefix)
}

fun String?.isDeviceApSsid(deviceApPrefix: String? = null): Boolean {
    // Android may report SSIDs in quotes, so they are stripped. A null or blank SSID never counts
    // as a device AP.
    val target = this?.removeSurrounding("\"")?.trim()?.takeIf(String::isNotBlank) ?: return false
    val prefix = deviceApPrefix?.trim()?.takeIf(String::isNotBlank) ?: "ino-Toothbrush"
    // The default prefix always matches too, so a custom prefix adds to it rather than replacing
    // it.
    return target.startsWith(prefix, ignoreCase = true) ||
        target.startsWith("ino-Toothbrush", ignoreCase = true)
}
