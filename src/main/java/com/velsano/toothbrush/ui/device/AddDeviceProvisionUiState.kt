/*
 * Immutable snapshot of the add-device provisioning flow: router credentials, the current screen
 * and connection phase, error details, and derived flags that gate the continue and finish
 * actions.
 */
package com.velsano.toothbrush.ui.device

data class AddDeviceProvisionUiState(
    val selectedDeviceName: String = "",
    val selectedDeviceModel: String = "",
    val expectedDeviceDid: String? = null,
    val routerSsid: String = "--",
    val routerPassword: String = "",
    val currentScreen: ProvisioningScreen = ProvisioningScreen.ROUTER_FORM,
    val connectionPhase: ConnectionPhase = ConnectionPhase.CONNECTING_AP,
    val locationPermissionGranted: Boolean = false,
    val passwordVisible: Boolean = false,
    val deviceDid: String = "",
    val errorMessage: String? = null,
    val failedAtPhase: ConnectionPhase? = null,
) {
    val isSsidDetected: Boolean get() = isUsableRouterSsid(routerSsid)
    /**
     * A blank or whitespace-only password blocks continuing even when the SSID is detected.
     */
    val canContinue: Boolean get() = routerPassword.isNotBlank() && isSsidDetected
    /**
     * True only on the CONNECTING screen once the phase has reached SUCCESS.
     */
    val canFinish: Boolean get() =
        currentScreen == ProvisioningScreen.CONNECTING && connectionPhase == ConnectionPhase.SUCCESS
}
