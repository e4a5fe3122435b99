/*
 * Wraps every DeviceApiService call in safeCall, so callers receive a Result instead of an
 * exception. Each public method sends one request and returns the response data when isSuccess
 * holds. Otherwise it throws resp.toApiException with an operation message, which safeCall catches
 * and returns as a failure. Depending on the operation, a method either requires non-null data,
 * substitutes an empty default, or passes the data through as it is. HTTP errors, ApiExceptions
 * and other exceptions all become ApiException failures, while coroutine cancellation is rethrown.
 * The file also turns an agreement-consent payload into a Boolean; that payload may arrive as a
 * boolean, a number, a string or an object.
 */
package com.velsano.toothbrush.data.provisioning

import com.velsano.toothbrush.data.network.ApiException
import com.velsano.toothbrush.data.network.ApiResponse
import com.velsano.toothbrush.data.network.apiException
import com.velsano.toothbrush.data.network.networkRequestFailureMessage
import com.velsano.toothbrush.data.network.toApiException
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import retrofit2.HttpException
import kotlin.coroutines.cancellation.CancellationException

/**
 * 设备相关仓库
 */
class DeviceRepository(
    private val deviceApi: DeviceApiService,
    private val gson: Gson = Gson()
) {

    // ==================== 设备列表/产品 ====================

    suspend fun getDevices(type: Int? = null, subUserId: Int? = null): Result<DeviceListResponse> = safeCall {
        val resp = deviceApi.getDevices(type, subUserId)
        // A success with null data counts as a failure here, so callers never receive a null list
        // response.
        if (resp.isSuccess && resp.data != null) {
            resp.data
        } else {
            throw resp.toApiException("获取设备列表失败")
        }
    }

    suspend fun getProducts(
        model: String? = null,
        type: Int? = null,
        page: Int? = null,
        pageSize: Int? = null
    ): Result<ProductListResponse> = safeCall {
        val resp = deviceApi.getProducts(model, type, page, pageSize)
        if (resp.isSuccess && resp.data != null) {
            resp.data
        } else {
            throw resp.toApiException("获取产品列表失败")
        }
    }

    // ==================== 刷牙记录 ====================

    suspend fun getToothbrushReports(did: String, startDate: String, endDate: String): Result<ToothbrushReportsData> = safeCall {
        // startDate and endDate are forwarded as given; nothing here checks their format or their
        // order.
        val resp = deviceApi.getToothbrushReports(did, startDate, endDate)
        if (resp.isSuccess && resp.data != null) {
            resp.data
        } else {
            throw resp.toApiException("获取刷牙记录失败")
        }
    }

    // ==================== 电动牙刷 ====================

    suspend fun getToothbrushVoicePacks(did: String): Result<Map<String, Any>> = safeCall {
        // The voice-pack data stays an untyped map, which the caller reads key by key.
        val resp = deviceApi.getToothbrushVoicePacks(did)
        if (resp.isSuccess && resp.data != null) {
            resp.data
        } else {
            throw resp.toApiException("获取设备语音包失败")
        }
    }

    /**
     * Only isSuccess is checked and any response data is dropped, so a success always yields Unit.
     */
    suspend fun updateToothbrushVoicePack(did: String, key: String): Result<Unit> = safeCall {
        val resp = deviceApi.updateToothbrushVoicePack(did, ToothbrushVoicePackRequest(key))
        if (resp.isSuccess) {
            Unit
        } else {
            throw resp.toApiException("修改语音包失败")
        }
    }

    suspend fun factoryResetToothbrush(did: String): Result<Unit> = safeCall {
        val resp = deviceApi.factoryResetToothbrush(did)
        if (resp.isSuccess) {
            Unit
        } else {
            throw resp.toApiException("恢复出厂设置失败")
        }
    }

    suspend fun updateToothbrushExtrudePaste(did: String, enabled: Boolean): Result<Unit> = safeCall {
        val resp = deviceApi.updateToothbrushExtrudePaste(did, ToothbrushExtrudePasteRequest(enabled))
        if (resp.isSuccess) {
            Unit
        } else {
            throw resp.toApiException("持续出膏失败")
        }
    }

    /**
     * days is not range-checked, so zero or negative values reach the server unchanged.
     */
    suspend fun updateToothbrushBrushHeadUsage(did: String, days: Int): Result<Unit> = safeCall {
        val resp = deviceApi.updateToothbrushBrushHeadUsage(did, ToothbrushBrushHeadUsageRequest(days))
        if (resp.isSuccess) {
            Unit
        } else {
            throw resp.toApiException("刷头更新失败")
        }
    }

    // ==================== 电动牙刷 - 刷牙任务 ====================

    suspend fun createToothbrushTask(did: String, days: Int, reward: String): Result<Unit> = safeCall {
        // days and reward travel together in one ToothbrushTaskCreateRequest, with no validation
        // before the call.
        val resp = deviceApi.createToothbrushTask(did, ToothbrushTaskCreateRequest(days, reward))
        if (resp.isSuccess) {
            Unit
        } else {
            throw resp.toApiException("创建刷牙任务失败")
        }
    }

    suspend fun abortCurrentToothbrushTask(did: String): Result<Unit> = safeCall {
        val resp = deviceApi.abortCurrentToothbrushTask(did)
        if (resp.isSuccess) {
            Unit
        } else {
            throw resp.toApiException("终止当前刷牙任务失败")
        }
    }

    /**
     * A success without data counts as a failure, so a missing payload arrives as an error Result
     * rather than an empty map.
     */
    suspend fun getCurrentToothbrushTask(did: String): Result<Map<String, Any>> = safeCall {
        val resp = deviceApi.getCurrentToothbrushTask(did)
        if (resp.isSuccess && resp.data != null) {
            resp.data
        } else {
            throw resp.toApiException("获取当前刷牙任务失败")
        }
    }

    suspend fun getToothbrushTaskHistory(did: String, page: Int? = null, pageSize: Int? = null): Result<Map<String, Any>> = safeCall {
        val resp = deviceApi.getToothbrushTaskHistory(did, page, pageSize)
        if (resp.isSuccess && resp.data != null) {
            resp.data
        } else {
            throw resp.toApiException("获取历史刷牙任务失败")
        }
    }

    suspend fun getToothbrushRewardRecords(did: String, page: Int? = null, pageSize: Int? = null): Result<Map<String, Any>> = safeCall {
        val resp = deviceApi.getToothbrushRewardRecords(did, page, pageSize)
        if (resp.isSuccess && resp.data != null) {
            resp.data
        } else {
            throw resp.toApiException("获取奖励记录失败")
        }
    }

    suspend fun claimToothbrushReward(did: String, taskId: Long): Result<Unit> = safeCall {
        val resp = deviceApi.claimToothbrushReward(did, taskId)
        if (resp.isSuccess) {
            Unit
        } else {
            throw resp.toApiException("领取刷牙任务奖励失败")
        }
    }

    // ==================== 设备详情/设置 ====================

    suspend fun getDeviceInfo(did: String, source: String? = null): Result<Map<String, Any>> = safeCall {
        // requireDeviceInfo throws on failure, and safeCall turns that throw into a failure
        // Result.
        requireDeviceInfo(did, source)
    }

    suspend fun updateDeviceSettings(did: String, settings: Map<String, Any>): Result<Unit> = safeCall {
        // The settings map is wrapped in DeviceSettingsRequest unchanged; its keys and values are
        // whatever the caller supplies.
        val resp = deviceApi.updateDeviceSettings(did, DeviceSettingsRequest(settings))
        if (resp.isSuccess) {
            Unit
        } else {
            throw resp.toApiException("更新设备设置失败")
        }
    }

    suspend fun updateDeviceDisplayName(did: String, displayName: String): Result<Unit> = safeCall {
        val resp = deviceApi.updateDeviceDisplayName(did, DeviceDisplayNameRequest(displayName))
        if (resp.isSuccess) {
            Unit
        } else {
            throw resp.toApiException("更新设备名称失败")
        }
    }

    suspend fun createDeviceShare(did: String, key: String, type: String): Result<Unit> = safeCall {
        val resp = deviceApi.createDeviceShareInvitation(
            DeviceShareInvitationCreateRequest(did = did, key = key)
        )
        if (resp.isSuccess) {
            Unit
        } else {
            throw resp.toApiException("创建设备共享失败")
        }
    }

    // ==================== 设备共享 ====================

    suspend fun getSharedDevices(page: Int? = null, pageSize: Int? = null): Result<DeviceListResponse> = safeCall {
        val resp = deviceApi.getSharedDevices(pageSize = pageSize, page = page)
        if (resp.isSuccess) {
            // Unlike getDevices, a success with no data returns an empty DeviceListResponse (no
            // devices, page 1) instead of failing.
            resp.data ?: DeviceListResponse()
        } else {
            throw resp.toApiException("获取被共享设备失败")
        }
    }

    suspend fun getDeviceShareInvitation(id: String): Result<Map<String, Any>> = safeCall {
        val resp = deviceApi.getDeviceShareInvitation(id)
        if (resp.isSuccess) {
            // A success with null data yields an empty map, so callers cannot tell a missing
            // payload from an empty one; the invitation methods below behave the same way.
            resp.data ?: emptyMap()
        } else {
            throw resp.toApiException("查询设备分享邀请失败")
        }
    }

    suspend fun getDeviceShareInvitations(
        did: String,
        page: Int? = null,
        pageSize: Int? = null,
        status: Int? = null
    ): Result<Map<String, Any>> = safeCall {
        val resp = deviceApi.getDeviceShareInvitations(
            did = did,
            status = status,
            pageSize = pageSize,
            page = page
        )
        if (resp.isSuccess) {
            resp.data ?: emptyMap()
        } else {
            throw resp.toApiException("获取设备分享邀请列表失败")
        }
    }

    suspend fun acceptDeviceShareInvitation(id: String): Result<Map<String, Any>> = safeCall {
        val resp = deviceApi.acceptDeviceShareInvitation(id)
        if (resp.isSuccess) {
            resp.data ?: emptyMap()
        } else {
            throw resp.toApiException("接受设备分享邀请失败")
        }
    }

    suspend fun rejectDeviceShareInvitation(id: String): Result<Map<String, Any>> = safeCall {
        val resp = deviceApi.rejectDeviceShareInvitation(id)
        if (resp.isSuccess) {
            resp.data ?: emptyMap()
        } else {
            throw resp.toApiException("拒绝设备分享邀请失败")
        }
    }

    // ==================== 固件升级 ====================

    suspend fun checkFirmwareUpgrade(did: String): Result<FirmwareCheckResponse?> = safeCall {
        val resp = deviceApi.checkFirmwareUpgrade(did)
        if (resp.isSuccess) {
            // Data is passed on even when it is null, so a successful check can produce
            // success(null), and callers must handle that case.
            resp.data
        } else {
            throw resp.toApiException("检查固件升级失败")
        }
    }

    suspend fun startFirmwareUpgrade(did: String): Result<FirmwareUpgradeResponse> = safeCall {
        val resp = deviceApi.startFirmwareUpgrade(did)
        // Unlike checkFirmwareUpgrade, null data here counts as a failure.
        if (resp.isSuccess && resp.data != null) {
            resp.data
        } else {
            throw resp.toApiException("启动固件升级失败")
        }
    }

    suspend fun getUpgradeProgress(did: String, upgradeID: String): Result<UpgradeProgressResponse> = safeCall {
        val resp = deviceApi.getUpgradeProgress(did, upgradeID)
        if (resp.isSuccess && resp.data != null) {
            resp.data
        } else {
            throw resp.toApiException("获取升级进度失败")
        }
    }

    suspend fun deleteDevice(did: String): Result<Unit> = safeCall {
        val resp = deviceApi.deleteDevice(did)
        if (resp.isSuccess) Unit else throw resp.toApiException("删除设备失败")
    }

    /**
     * The success branch can yield false without any error: data {"needConsent": true} gives
     * false, and data {"accepted": "yes"} gives true.
     */
    suspend fun checkDeviceAgreementConsent(did: String): Result<Boolean> = safeCall {
        val resp = deviceApi.checkDeviceAgreementConsent(did)
        if (resp.isSuccess) {
            // The response data is passed on even when it is null. The boolean is derived by
            // parseConsentAccepted with defaultValue = false.
            resp.data.parseConsentAccepted(defaultValue = false)
        } else {
            throw resp.toApiException("检查设备协议授权失败")
        }
    }

    /**
     * Throws ApiException directly instead of returning a Result, so it has to be wrapped in
     * safeCall the way getDeviceInfo does.
     */
    private suspend fun requireDeviceInfo(did: String, source: String? = null): Map<String, Any> {
        val resp = deviceApi.getDeviceInfo(did, source)
        return if (resp.isSuccess && resp.data != null) {
            resp.data
        } else {
            throw resp.toApiException("获取设备信息失败")
        }
    }

    // ==================== 工具方法 ====================

    private suspend fun <T> safeCall(block: suspend () -> T): Result<T> = try {
        // block runs here, and anything it throws, including the ApiException from toApiException,
        // is sorted by the catch clauses below.
        Result.success(block())
    } catch (e: HttpException) {
        // The raw error body is read once; the value is null when the response or its body is
        // absent.
        val errorBody = e.response()?.errorBody()?.string()
        // If the body does not parse as ApiResponse, the parse error is swallowed and apiError
        // becomes null, which leaves only the status-code message. Gson also returns null when
        // given a null string.
        val apiError = try {
            gson.fromJson(errorBody, ApiResponse::class.java)
        } catch (_: Exception) {
            null
        }
        // For a 404 with an unreadable body, the code passed is "404", the message argument is
        // null, and the last argument reads 请求失败 (404).
        Result.failure(
            apiException(
                e.code().toString(),
                apiError?.errorMessage,
                "请求失败 (${e.code()})"
            )
        )
    } catch (e: ApiException) {
        // ApiExceptions thrown by the blocks already carry their operation message, so they are
        // returned unchanged.
        Result.failure(e)
    } catch (e: CancellationException) {
        // This clause must stay ahead of the generic Exception clause. Otherwise a cancelled
        // coroutine would be reported as a NETWORK failure and cancellation would not propagate.
        throw e
    } catch (e: Exception) {
        // Any other exception, such as an IOException from the network layer, is replaced by a
        // NETWORK ApiException, and the original exception is not kept.
        Result.failure(ApiException("NETWORK", networkRequestFailureMessage()))
    }
}

/**
 * Turns a consent payload into a Boolean and recurses into object fields. A Kotlin null or a JSON
 * null yields defaultValue.
 */
internal fun JsonElement?.parseConsentAccepted(defaultValue: Boolean): Boolean {
    if (this == null || isJsonNull) return defaultValue
    if (isJsonPrimitive) {
        val primitive: JsonPrimitive = asJsonPrimitive
        if (primitive.isBoolean) return primitive.asBoolean
        // A number counts as true unless asInt gives zero, so 2 gives true and 0 gives false.
        if (primitive.isNumber) return primitive.asInt != 0
        // An unrecognised string such as "maybe" falls back to defaultValue.
        if (primitive.isString) return primitive.asString.toConsentBooleanOrNull() ?: defaultValue
    }
    // Every primitive has already returned above, so only arrays reach this check, and they yield
    // defaultValue.
    if (!isJsonObject) return defaultValue
    // Key order sets the priority, and only the first key that is present decides. For example,
    // {"accepted": "maybe", "consented": true} gives false, because accepted is parsed first and
    // consented is never read.
    return asJsonObject.firstConsentBoolean(
        "accepted",
        "isAccepted",
        "consented",
        "isConsented",
        "hasConsented",
        "allAgreed",
        "allAccepted",
        "latestAccepted",
        "latestConsented",
        "needConsent",
        "requiresConsent",
    ) ?: defaultValue
}

/**
 * Matching ignores surrounding spaces and case, so " YES " gives true, "Need_Consent" gives false,
 * and any other text gives null.
 */
private fun String.toConsentBooleanOrNull(): Boolean? {
    return when (trim().lowercase()) {
        "accepted", "agreed", "consented", "ok", "true", "yes", "1" -> true
        "rejected", "required", "false", "no", "0", "need_consent", "revoked" -> false
        else -> null
    }
}

/**
 * Returns null only when none of the keys exists, which lets the caller apply its own default.
 */
private fun JsonObject.firstConsentBoolean(vararg keys: String): Boolean? {
    for (key in keys) {
        // A key present with a null value comes back as JsonNull rather than null, so it still
        // decides. For example, {"needConsent": null} parses to false and is then inverted to
        // true.
        val value = get(key) ?: continue
        // Nested values always use false as their default, so an unrecognised nested value counts
        // as not accepted before any inversion.
        val parsed = value.parseConsentAccepted(defaultValue = false)
        // "needConsent" / "requiresConsent" mean the opposite of accepted
        return if (key == "needConsent" || key == "requiresConsent") !parsed else parsed
    }
    return null
}
