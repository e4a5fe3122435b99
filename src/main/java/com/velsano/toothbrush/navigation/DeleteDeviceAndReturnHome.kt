/*
 * Deletes the current device and returns home only when the delete succeeds; otherwise it returns
 * the failure without navigating. After a successful delete it waits for the deleted did to leave
 * the device list. If the device is still listed after the wait, it shows a toast but still
 * returns success.
 */
package com.velsano.toothbrush.navigation

import android.content.Context

import androidx.navigation.NavController

import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceViewModel

/**
 * 设备信息页删除设备后的导航收口逻辑。
 *
 * 删除成功后等待设备列表中该设备消失再回到首页；
 * 若列表尚未同步完成，仅提示同步中，不视为失败。
 */
suspend fun deleteDeviceAndReturnHome(
    deviceSettingsViewModel: DeviceSettingsViewModel,
    deviceViewModel: DeviceViewModel,
    context: Context,
    navController: NavController
): Result<Unit> {
    val deleteResult = deviceSettingsViewModel.deleteCurrentDevice()
    if (deleteResult.isFailure) {
        // Keeps the original exception when there is one, and otherwise substitutes a localized
        // one, so the failure always carries a cause.
        return Result.failure(
            deleteResult.exceptionOrNull() ?: IllegalStateException("删除设备失败".localized())
        )
    }

    val deletedDid = deleteResult.getOrThrow()
    // 最多重试 4 次、每次间隔 1500ms，确认设备已从列表中移除。
    val stableAbsent = deviceViewModel.loadDevicesUntilDeviceAbsent(deletedDid, 4, 1500L)
    if (!stableAbsent) {
        showLocalizedToast(context, "删除设备成功，设备列表同步中")
    }

    // With inclusive = false the home entry stays on the stack, and only the screens above it are
    // removed.
    navController.popBackStack("home", inclusive = false)

    return Result.success(Unit)
}
