/*
 * Holds the immutable add-device screen state: permissions, scan results and errors, and product
 * paging flags, with separate errors for the first load and for loading more.
 */
package com.velsano.toothbrush.ui.device

/**
 * Defaults describe a fresh screen with nothing granted, loaded or failed; nullable strings stay
 * null until a scan or load supplies a value.
 */
data class AddDeviceUiState(
    val cameraPermissionGranted: Boolean = false,
    val scanPermissionState: ScanPermissionState = ScanPermissionState.NOT_AUTHORIZED,
    val nearbyDeviceName: String = "",
    val products: List<ProductItem> = emptyList(),
    val scannedDeviceName: String? = null,
    val scanErrorMessage: String? = null,
    val isLoadingProducts: Boolean = false,
    val isLoadingMoreProducts: Boolean = false,
    val hasMoreProducts: Boolean = false,
    val productLoadError: String? = null,
    val productLoadMoreError: String? = null
)
