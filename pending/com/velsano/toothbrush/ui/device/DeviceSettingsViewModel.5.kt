package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import com.velsano.toothbrush.data.provisioning.DeviceRepository

// The private request helpers forward device settings calls to an injected request
// callback when one is set, and otherwise to the device repository.
class DeviceSettingsViewModel : ViewModel() {

    private val deviceRepository: DeviceRepository? = null

    private val factoryResetToothbrushRequest: (suspend (String) -> Result<Unit>)? = null

    private val updateToothbrushExtrudePasteRequest: (suspend (String, Boolean) -> Result<Unit>)? = null

    private val updateToothbrushBrushHeadUsageRequest: (suspend (String, Int) -> Result<Unit>)? = null

    private val createToothbrushTaskRequest: (suspend (String, Int, String) -> Result<Unit>)? = null

    /**
     * The voice pack values are typed as Any, so readers must check each entry's type themselves.
     */
    private val getToothbrushVoicePacksRequest: (suspend (String) -> Result<Map<String, Any>>)? = null

    private suspend fun requestGetToothbrushVoicePacks(did: String): Result<Map<String, Any>> {
        // When a callback is set, its Result is returned as is and the repository is never
        // consulted, so the two paths never both run for one call.
        getToothbrushVoicePacksRequest?.let {
            return it.invoke(did)
        }
        // A missing repository becomes a failed Result rather than an exception, so callers handle
        // it the same way as a failed request.
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.getToothbrushVoicePacks(did)
    }

    private suspend fun requestFactoryResetToothbrush(did: String): Result<Unit> {
        factoryResetToothbrushRequest?.let {
            return it.invoke(did)
        }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.factoryResetToothbrush(did)
    }

    private suspend fun requestUpdateToothbrushExtrudePaste(did: String, enabled: Boolean): Result<Unit> {
        updateToothbrushExtrudePasteRequest?.let {
            return it.invoke(did, enabled)
        }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.updateToothbrushExtrudePaste(did, enabled)
    }

    private suspend fun requestUpdateToothbrushBrushHeadUsage(did: String, days: Int): Result<Unit> {
        updateToothbrushBrushHeadUsageRequest?.let {
            return it.invoke(did, days)
        }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.updateToothbrushBrushHeadUsage(did, days)
    }

    /**
     * The did, days and reward arguments are passed on unchanged and in the same order on both
     * paths.
     */
    private suspend fun requestCreateToothbrushTask(did: String, days: Int, reward: String): Result<Unit> {
        createToothbrushTaskRequest?.let {
            return it.invoke(did, days, reward)
        }
        val repository = deviceRepository
            ?: return Result.failure(IllegalStateException("Device repository is not initialized"))
        return repository.createToothbrushTask(did, days, reward)
    }
}
