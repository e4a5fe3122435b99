/*
 * Drives the add-device Wi-Fi provisioning screens by keeping a single UI state flow that both
 * user actions and the provisioning repository write into. At construction, a collector copies the
 * repository's phase, device DID, error and failed phase into that state, while the action methods
 * switch currentScreen between the router form, the warning, the hotspot and the connecting
 * screens. connectDeviceHotspot checks its preconditions, then launches the repository run with a
 * snapshot of the form. startProvisioning should run first, because it resets the repository and
 * rebuilds the whole state. Back handling and onCleared cancel the run and reset the repository.
 */
package com.velsano.toothbrush.ui.device

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.data.provisioning.ProvisioningPhase
import com.velsano.toothbrush.data.provisioning.ProvisioningRepository
import com.velsano.toothbrush.data.provisioning.WifiHelper
import com.velsano.toothbrush.data.provisioning.isDeviceApSsid

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 设备配网流程 ViewModel。
 *
 * 纯 UI 状态管理，通过 [ProvisioningRepository] 执行配网。
 *
 * 负责页面流转：
 *  路由器表单 → 路由器验证警告 → 连接设备热点 → 连接中 → 成功/失败
 */
class AddDeviceProvisionViewModel(
    private val provisioningRepository: ProvisioningRepository,
    private val authRepository: AuthRepository,
    private val wifiHelper: WifiHelper,
) : ViewModel() {

    /**
     * Every write goes through update or a full replacement, so the repository collector and the
     * UI actions both change this one state object.
     */
    private val _uiState = MutableStateFlow(AddDeviceProvisionUiState())
    val uiState: StateFlow<AddDeviceProvisionUiState> = _uiState.asStateFlow()

    /** 配网协程 Job（连接设备热点时启动） */
    private var progressJob: Job? = null

    /** 持续监听 repository 状态 */
    private var repoCollectJob: Job? = null

    init {
        // 订阅 ProvisioningRepository 的状态
        repoCollectJob = viewModelScope.launch {
            // Each emission overwrites connectionPhase, errorMessage and failedAtPhase, so a
            // locally set error such as the device-hotspot message is replaced by the repository's
            // errorMessage on its next emission.
            provisioningRepository.state.collect { provState ->
                _uiState.update { current ->
                    current.copy(
                        connectionPhase = provState.phase.toConnectionPhase(),
                        deviceDid = provState.deviceDid,
                        errorMessage = provState.errorMessage,
                        failedAtPhase = provState.failedAtPhase?.toConnectionPhase(),
                    )
                }
            }
        }
    }

    /**
     * 初始化页面信息。
     *
     * @param deviceName 进入前选择的设备名称
     * @param productModel 商品型号
     */
    fun startProvisioning(
        deviceName: String,
        productModel: String = "",
        expectedDeviceDid: String? = null,
    ) {
        // The old run is cancelled and the repository reset before the state is rebuilt, so a
        // leftover phase or DID from an earlier attempt does not carry into the new form.
        progressJob?.cancel()
        provisioningRepository.reset()

        val currentWifi = wifiHelper.detectedSsid
        // A detected value that fails isUsableRouterSsid is dropped; for example, "<unknown ssid>"
        // becomes null, and routerSsid then shows "--".
        val detectedWifi = currentWifi?.let {
            if (!isUsableRouterSsid(it)) null else it
        }
        // The raw SSID is checked here, so when the phone is on the device hotspot, the form shows
        // the hotspot error while routerSsid falls back to "--".
        val isDeviceHotspotSelected = isDeviceApSsid(currentWifi)

        // This replaces the whole state, so the screen, password, visibility and permission flag
        // all return to the defaults of AddDeviceProvisionUiState.
        _uiState.value = AddDeviceProvisionUiState(
            selectedDeviceName = deviceName,
            selectedDeviceModel = productModel.trim(),
            expectedDeviceDid = expectedDeviceDid,
            routerSsid = detectedWifi ?: UnknownSsid,
            errorMessage = if (isDeviceHotspotSelected) DeviceHotspotRouterError else null,
        )
    }

    /** 更新路由器密码输入 */
    fun updateRouterPassword(password: String) {
        _uiState.update { it.copy(routerPassword = password) }
    }

    /** 更新路由器 SSID */
    fun updateRouterSsid(ssid: String) {
        _uiState.update { it.copy(routerSsid = ssid) }
    }

    /** 从 WifiHelper 刷新当前 WiFi SSID */
    fun refreshSsid() {
        // With no detected SSID, nothing changes.
        val ssid = wifiHelper.detectedSsid ?: return
        // On the device hotspot, the previously chosen routerSsid is kept and only the error is
        // shown.
        if (isDeviceApSsid(ssid)) {
            _uiState.update {
                it.copy(
                    errorMessage = DeviceHotspotRouterError,
                )
            }
            return
        }
        // An unusable SSID that is not a device AP, such as "0x", leaves both the SSID and any
        // existing error untouched.
        if (isUsableRouterSsid(ssid)) {
            _uiState.update {
                it.copy(routerSsid = ssid, errorMessage = null)
            }
        }
    }

    /** 位置权限授予/拒绝后调用 */
    fun onLocationPermissionResult(granted: Boolean) {
        _uiState.update { it.copy(locationPermissionGranted = granted) }
        if (granted) {
            // 权限授予后立即刷新 SSID
            refreshSsid()
        }
    }

    /** 切换密码明文/密文显示 */
    fun togglePasswordVisibility() {
        _uiState.update { it.copy(passwordVisible = !it.passwordVisible) }
    }

    /** 前往路由器验证警告页面 */
    fun openRouterWarning() {
        // Only the coroutine is cancelled; the repository is not reset here.
        progressJob?.cancel()
        _uiState.update { it.copy(currentScreen = ProvisioningScreen.ROUTER_WARNING) }
    }

    /** 回到路由器表单 */
    fun returnToRouterForm() {
        _uiState.update { it.copy(currentScreen = ProvisioningScreen.ROUTER_FORM) }
    }

    /** 跳转至连接热点页面 */
    fun requestNextStep() {
        val state = _uiState.value
        // A blank password is ignored silently, with no error message set.
        if (state.routerPassword.isBlank()) return
        if (!state.isSsidDetected) {
            _uiState.update { it.copy(errorMessage = DeviceHotspotRouterError) }
            return
        }
        _uiState.update { it.copy(currentScreen = ProvisioningScreen.HOTSPOT, errorMessage = null) }
    }

    /**
     * 连接设备热点按钮。
     *
     * 校验前置条件后，启动 repository 配网流程。
     */
    fun connectDeviceHotspot() {
        // This snapshot supplies the launch arguments, so edits to the form after this call do not
        // affect the running provisioning.
        val state = _uiState.value
        if (!state.isSsidDetected) {
            _uiState.update {
                it.copy(
                    currentScreen = ProvisioningScreen.ROUTER_FORM,
                    errorMessage = DeviceHotspotRouterError,
                )
            }
            return
        }
        // A missing permission is reported as a failure at CONNECTING_AP on the connecting screen
        // without calling the repository.
        if (!state.locationPermissionGranted) {
            Log.w(TAG, "connectDeviceHotspot blocked: missing provisioning permissions")
            _uiState.update {
                it.copy(
                    currentScreen = ProvisioningScreen.CONNECTING,
                    connectionPhase = ConnectionPhase.FAILED,
                    errorMessage = "请先允许附近Wi-Fi与定位权限",
                    failedAtPhase = ConnectionPhase.CONNECTING_AP,
                )
            }
            return
        }
        if (state.selectedDeviceModel.isBlank()) {
            _uiState.update {
                it.copy(
                    currentScreen = ProvisioningScreen.CONNECTING,
                    connectionPhase = ConnectionPhase.FAILED,
                    errorMessage = "产品型号缺失",
                    failedAtPhase = ConnectionPhase.CONNECTING_AP,
                )
            }
            return
        }

        // 1. 切换到连接中页面
        progressJob?.cancel()
        _uiState.update {
            it.copy(
                currentScreen = ProvisioningScreen.CONNECTING,
                connectionPhase = ConnectionPhase.CONNECTING_AP,
                errorMessage = null,
                failedAtPhase = null,
            )
        }

        // 2. 触发 repository 配网流程
        progressJob = viewModelScope.launch {
            // The user id is read from authRepository when the coroutine starts, not when the form
            // was filled.
            provisioningRepository.startProvisioning(
                ssid = state.routerSsid,
                password = state.routerPassword,
                uid = authRepository.currentUserId,
                displayName = state.selectedDeviceName,
                expectedDeviceDid = state.expectedDeviceDid,
                deviceModel = state.selectedDeviceModel,
            )
        }
    }

    /** 失败后重试 */
    fun retryProvisioning() {
        // The error fields are cleared before the full precondition checks run again, which may
        // set new ones.
        _uiState.update {
            it.copy(
                errorMessage = null,
                failedAtPhase = null,
            )
        }
        connectDeviceHotspot()
    }

    /**
     * 处理硬件/系统返回键。
     * 返回 true 表示消耗了事件（当前页有返回），否则返回 false 交给上层处理。
     */
    fun handleBack(): Boolean {
        val state = _uiState.value
        // ROUTER_FORM and any other screen return false, so the host handles back there.
        return when (state.currentScreen) {
            // 路由器验证警告页 -> 回到表单
            ProvisioningScreen.ROUTER_WARNING -> {
                returnToRouterForm()
                true
            }
            // 热点连接页 -> 回到表单
            ProvisioningScreen.HOTSPOT -> {
                returnToRouterForm()
                true
            }
            // 连接中页 -> 取消连接并回到表单
            ProvisioningScreen.CONNECTING -> {
                // The run is cancelled first, then the repository is reset; the reset state still
                // reaches the collector, and its phase and error are merged into the UI state.
                progressJob?.cancel()
                provisioningRepository.reset()
                returnToRouterForm()
                true
            }
            else -> false
        }
    }

    /**
     * The collector is cancelled before reset, so the repository's reset state is not copied into
     * the UI state.
     */
    override fun onCleared() {
        progressJob?.cancel()
        repoCollectJob?.cancel()
        provisioningRepository.reset()
        super.onCleared()
    }
}

private const val TAG = "AddDeviceProvisionVm"

private const val UnknownWifi = "Unknown WiFi"

private const val UnknownSsid = "--"

private const val DeviceHotspotRouterError = "请先连接家庭2.4GHz Wi-Fi，不能选择设备热点"

internal fun isUsableRouterSsid(ssid: String?): Boolean {
    // Surrounding quotes are stripped before trimming, so "\"Home\"" becomes Home and counts as
    // usable, while " -- " trims to the placeholder and does not.
    val normalized = ssid?.removeSurrounding("\"")?.trim().orEmpty()
    return normalized.isNotBlank() &&
        normalized != UnknownSsid &&
        normalized != UnknownWifi &&
        normalized != "0x" &&
        !normalized.equals("<unknown ssid>", ignoreCase = true) &&
        !isDeviceApSsid(normalized)
}

/** ProvisioningPhase → ConnectionPhase 映射 */
private fun ProvisioningPhase.toConnectionPhase(): ConnectionPhase = when (this) {
    ProvisioningPhase.CONNECTING_AP -> ConnectionPhase.CONNECTING_AP
    ProvisioningPhase.KEY_EXCHANGE -> ConnectionPhase.KEY_EXCHANGE
    ProvisioningPhase.SERVER_REGISTER -> ConnectionPhase.SERVER_REGISTER
    ProvisioningPhase.TRANSFERRING_CONFIG -> ConnectionPhase.TRANSFERRING_CONFIG
    ProvisioningPhase.POLLING_RESULT -> ConnectionPhase.POLLING_RESULT
    ProvisioningPhase.SUCCESS -> ConnectionPhase.SUCCESS
    ProvisioningPhase.FAILED -> ConnectionPhase.FAILED
    // IDLE has no UI phase of its own, so right after a reset the UI shows CONNECTING_AP.
    ProvisioningPhase.IDLE -> ConnectionPhase.CONNECTING_AP
}
