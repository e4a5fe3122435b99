package com.velsano.toothbrush.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.ui.device.AddDeviceListScreen
import com.velsano.toothbrush.ui.device.AddDeviceProvisionScreen
import com.velsano.toothbrush.ui.device.AddDeviceProvisionViewModel
import com.velsano.toothbrush.ui.device.AddDeviceQRScreen
import com.velsano.toothbrush.ui.device.AddDeviceQrHelpScreen
import com.velsano.toothbrush.ui.device.AddDeviceViewModel
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.MessageScreen
import com.velsano.toothbrush.ui.device.MessageViewModel
import kotlinx.coroutines.launch

/**
 * Every destination here receives the same view model instances, so state set on one screen is
 * still there on the next.
 */
fun NavGraphBuilder.deviceGraph(
    navController: NavController,
    addDeviceViewModel: AddDeviceViewModel,
    addDeviceProvisionViewModel: AddDeviceProvisionViewModel,
    deviceViewModel: DeviceViewModel,
    authRepository: AuthRepository,
    messageViewModel: MessageViewModel
) {
    composable("add_device_qr") {
        addDeviceQrContent(
            addDeviceViewModel = addDeviceViewModel,
            navController = navController,
            addDeviceProvisionViewModel = addDeviceProvisionViewModel
        )
    }

    composable("add_device_qr_help") {
        addDeviceQrHelpContent(
            navController = navController
        )
    }

    composable("add_device_list") {
        addDeviceListContent(
            addDeviceViewModel = addDeviceViewModel,
            navController = navController,
            addDeviceProvisionViewModel = addDeviceProvisionViewModel
        )
    }

    composable("add_device_wifi_provision") {
        addDeviceProvisionContent(
            addDeviceProvisionViewModel = addDeviceProvisionViewModel,
            navController = navController,
            deviceViewModel = deviceViewModel
        )
    }

    composable("message") {
        messageContent(
            authRepository = authRepository,
            messageViewModel = messageViewModel,
            navController = navController
        )
    }
}

@Composable
private fun AnimatedContentScope.addDeviceQrContent(
    addDeviceViewModel: AddDeviceViewModel,
    navController: NavController,
    addDeviceProvisionViewModel: AddDeviceProvisionViewModel
) {
    // Collected as state so the scanner recomposes whenever the view model emits a new permission,
    // name or error.
    val addDeviceUiState by addDeviceViewModel.uiState.collectAsState()
    val cameraPermissionGranted = addDeviceUiState.cameraPermissionGranted
    val scannedDeviceName = addDeviceUiState.scannedDeviceName
    val scanErrorMessage = addDeviceUiState.scanErrorMessage

    AddDeviceQRScreen(
        cameraPermissionGranted = cameraPermissionGranted,
        scannedDeviceName = scannedDeviceName,
        scanErrorMessage = scanErrorMessage,
        onBackClick = {
            navController.popBackStackSafely()
        },
        onEnterProductModelClick = {
            navController.navigate("add_device_list")
        },
        onHelpClick = {
            navController.navigate("add_device_qr_help")
        },
        onScanResult = addDeviceViewModel::onScanResult,
        // Starts provisioning right away when the scanned code resolves to a device
        onScanResultForNavigation = { content ->
            val scannedDevice = addDeviceViewModel.onScanResult(content)
            if (scannedDevice != null) {
                // Provisioning is started before navigating, so the shared view model already
                // holds the product when the provision screen first reads it.
                addDeviceProvisionViewModel.startProvisioning(
                    productName = scannedDevice.displayName,
                    productModel = scannedDevice.productModel,
                    scannedDid = scannedDevice.did
                )
                navController.navigate("add_device_wifi_provision")
                // True only when the scanned code resolved to a device and navigation began; any
                // other scan result gives false and stays on this screen.
                true
            } else {
                false
            }
        }
    )
}

@Composable
private fun AnimatedContentScope.addDeviceQrHelpContent(
    navController: NavController
) {
    AddDeviceQrHelpScreen(
        onBackClick = {
            navController.popBackStackSafely()
        }
    )
}

@Composable
private fun AnimatedContentScope.addDeviceListContent(
    addDeviceViewModel: AddDeviceViewModel,
    navController: NavController,
    addDeviceProvisionViewModel: AddDeviceProvisionViewModel
) {
    // Products picked from the list start provisioning with only a name and model, and no scanned
    // did, unlike the QR path.
    AddDeviceListScreen(
        viewModel = addDeviceViewModel,
        onBackClick = {
            navController.popBackStackSafely()
        },
        onProductClick = { product ->
            addDeviceProvisionViewModel.startProvisioning(
                productName = product.name,
                productModel = product.model
            )
            navController.navigate("add_device_wifi_provision")
        }
    )
}

@Composable
private fun AnimatedContentScope.addDeviceProvisionContent(
    addDeviceProvisionViewModel: AddDeviceProvisionViewModel,
    navController: NavController,
    deviceViewModel: DeviceViewModel
) {
    // This scope belongs to the provision screen's composition, so a running handleDeviceDid is
    // cancelled if the screen leaves composition first.
    val coroutineScope = rememberCoroutineScope()

    AddDeviceProvisionScreen(
        viewModel = addDeviceProvisionViewModel,
        onBackClick = {
            navController.popBackStackSafely()
        },
        onProvisionSuccess = { deviceDid ->
            coroutineScope.launch {
                handleDeviceDid(
                    deviceDid = deviceDid,
                    deviceViewModel = deviceViewModel,
                    navController = navController
                )
            }
        }
    )
}

@Composable
private fun AnimatedContentScope.messageContent(
    authRepository: AuthRepository,
    messageViewModel: MessageViewModel,
    navController: NavController
) {
    val currentUserId = authRepository.currentUserId

    // Keyed on the user id, so messages load once on entry and again only when the id changes, not
    // on every recomposition.
    LaunchedEffect(currentUserId) {
        loadMessages(authRepository = authRepository, messageViewModel = messageViewModel)
    }

    MessageScreen(
        viewModel = messageViewModel,
        onBackClick = {
            messageBack(navController)
        },
        onMessageClick = { message ->
            messageSelect(navController, message)
        }
    )
}
