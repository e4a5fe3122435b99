package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.data.provisioning.DeviceInfo
import com.velsano.toothbrush.data.provisioning.DeviceListResponse

private fun DeviceListResponse.hasMore(
    requestedPage: Int,
    requestedPageSize: Int
): Boolean {
    // Prefer the server page count, then the total count; with neither, a full page is taken to
    // mean more may follow.
    return when {
        totalPages > 0 -> requestedPage < totalPages
        // Long math avoids Int overflow; e.g. page 2 of size 50 against 120 total gives 100 < 120,
        // so more remain.
        totalNum > 0L -> requestedPage.toLong() * requestedPageSize < totalNum
        else -> devices.size >= requestedPageSize
    }
}

/**
 * A null isOwner passes this filter, yet the mapped device then reports isOwner false.
 */
private fun DeviceListResponse.toOwnerShareDevices(): List<PairedDevice> {
    return devices
        .asSequence()
        .filter { it.isOwner != false }
        .map { it.toShareableDevice() }
        .toList()
}

private const val SharedDevicesPageSize = 50

private fun DeviceInfo.toShareableDevice(): PairedDevice {
    val productName = product?.name?.takeIf { it.isNotBlank() }
    val productModel = product?.model?.takeIf { it.isNotBlank() }
    val resolvedName = displayName.ifBlank {
        productName ?: productModel ?: "共享设备"
    }
    return PairedDevice(
        id = did,
        name = resolvedName,
        deviceName = productName ?: productModel ?: resolvedName,
        category = "toothbrush",
        isOwner = isOwner == true,
        shareUserIds = shareUserIds.orEmpty(),
        isOnline = isOnline
    )
}

private fun DeviceInfo.toAcceptedSharedDevice(): AcceptedSharedDevice {
    val productName = product?.name?.takeIf { it.isNotBlank() }
    val productModel = product?.model?.takeIf { it.isNotBlank() }
    val resolvedName = displayName.ifBlank {
        productName ?: productModel ?: "共享设备"
    }
    val ownerLabel = ownerName.ifBlank { ownerId }
    return AcceptedSharedDevice(
        id = did,
        name = resolvedName,
        sourceLabel = ownerLabel.takeIf { it.isNotBlank() }?.let { "来自$it" }
            ?: productName
            ?: productModel.orEmpty()
    )
}
