/*
 * Wraps the account, login, sub-user and notification endpoints of AuthApiService into Kotlin
 * Result values, and keeps tokens and the user id in TokenManager. Nearly every public suspend
 * method runs its request inside safeApiCall, which turns HTTP errors into ApiException with a
 * code taken from the parsed error envelope, passes ApiException through, rethrows cancellation
 * and maps anything else to a NETWORK failure. The token-returning login and refresh calls go
 * through extractAndSaveToken, so tokens are stored before the result is returned. The profile
 * fetch also saves the user id and overlays third-party binding flags from a second request. The
 * top-level JSON helpers accept several key spellings and value types for each field.
 */
package com.velsano.toothbrush.data.network

import android.util.Log
import com.velsano.toothbrush.i18n.localized
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds no mutable state of its own; every persistent side effect (tokens, user id, push id) goes
 * through tokenManager.
 */
class AuthRepository(
    internal val api: AuthApiService,
    private val tokenManager: TokenManager
) {
    /**
     * Used only by parseErrorEnvelope to read the JSON body of non-2xx responses.
     */
    private val gson: Gson = GsonProvider.gson

  /**
   * Succeeds only when the envelope reports success and carries data; a success envelope with null
   * data still fails, using the default message.
   */
  suspend fun sendVerificationCode(
    account: String,
    type: String,
    scene: String
  ): Result<SendCodeResponse> = safeApiCall {
    val resp = api.sendVerificationCode(SendCodeRequest(account, type, scene))
    if (resp.isSuccess && resp.data != null) resp.data
    else throw resp.toApiException("发送验证码失败")
  }

  suspend fun loginWithCode(
    account: String,
    type: String,
    verifyCode: String
  ): Result<TokenData> = safeApiCall {
    val resp = api.loginWithVerificationCode(LoginVcRequest(account, type, verifyCode))
    // The token is stored in tokenManager before the TokenData is returned, so a caller that gets
    // success is already logged in.
    extractAndSaveToken(resp, "登录失败")
  }

  suspend fun loginWithPassword(
    account: String,
    type: String,
    password: String
  ): Result<TokenData> = safeApiCall {
    val resp = api.loginWithPassword(LoginPasswordRequest(account, type, password))
    extractAndSaveToken(resp, "登录失败")
  }

  /**
   * Written without safeApiCall because THIRDPARTYUSER_NOT_FOUND must be caught in two places: in
   * a 2xx envelope with isSuccess false, and in the error body of an HTTP failure. In both cases
   * it becomes a successful NeedsEmailBinding rather than a failure; the remaining catch branches
   * match safeApiCall.
   */
  suspend fun loginWithGoogleIdToken(idToken: String): Result<GoogleLoginBackendResult> { return try {
    // Logs only the token length, never the token itself.
    Log.d(TAG, "Calling Google login API, path=v1/auth/login/google, tokenLength=${idToken.length}")
    val resp = api.loginWithGoogle(GoogleLoginRequest(idToken = idToken))
    Log.d(
      TAG,
      "Google login API returned, isSuccess=${resp.isSuccess}, code=${resp.code}, state=${resp.state}, message=${resp.errorMessage.ifBlank { "<empty>" }}"
    )
    if (resp.isSuccess) {
      // resolvedToken is the token field this call reads from the login payload; if it is missing,
      // the call fails with the NO_TOKEN code and nothing is stored.
      val tokenData = resp.data?.resolvedToken
        ?: throw ApiException(NO_TOKEN_CODE, "Google 登录未返回 token")
      saveTokenData(tokenData)
      Result.success(GoogleLoginBackendResult.LoggedIn(tokenData))
    } else {
      // Checked before the generic error path, so this one code is never reported as a failure.
      if (resp.errCode == ERR_THIRDPARTY_USER_NOT_FOUND) {
        Log.d(TAG, "Google login API returned THIRDPARTYUSER_NOT_FOUND via errCode, email binding required")
        return Result.success(GoogleLoginBackendResult.NeedsEmailBinding)
      }
      throw resp.toApiException(
        defaultError = "Google 登录失败",
        code = resp.resolveErrorCode()
      )
    }
  } catch (e: HttpException) {
    // Returns null when the error body is missing or is not JSON; the code then falls back to the
    // HTTP status.
    val errorResp = e.parseErrorEnvelope()
    if (errorResp?.errCode == ERR_THIRDPARTY_USER_NOT_FOUND) {
      Log.d(TAG, "Google login API returned THIRDPARTYUSER_NOT_FOUND via errCode, email binding required")
      Result.success(GoogleLoginBackendResult.NeedsEmailBinding)
    } else {
      // Example: an HTTP 401 whose body cannot be parsed gives code "401" and the default
      // request-failed message with 401 appended.
      val errCode = errorResp?.resolveErrorCode()?.takeIf { it.isNotBlank() } ?: e.code().toString()
      Result.failure(apiException(errCode, errorResp?.errorMessage, "请求失败 (${e.code()})"))
    }
  } catch (e: ApiException) {
    // Carries through the NO_TOKEN and toApiException errors thrown inside the try block
    // unchanged.
    Result.failure(e)
  } catch (e: CancellationException) {
    // Rethrown so coroutine cancellation stops the caller instead of being turned into a failure
    // Result.
    throw e
  } catch (e: Exception) {
    // Any other exception, such as an I/O error, becomes code NETWORK with a localized message;
    // the original cause is not kept.
    Result.failure(ApiException("NETWORK", networkRequestFailureMessage()))
  } }


    /**
     * 用 Facebook AccessToken 调用后端接口。未绑定（THIRDPARTYUSER_NOT_FOUND）→ NeedsEmailBinding。
     */
    suspend fun loginWithFacebookAccessToken(
        accessToken: String,
    ): Result<FacebookLoginBackendResult> {
        val result = safeApiCall<FacebookLoginBackendResult> {
            // The repository itself is passed in as the second argument, along with the access
            // token.
            LoginWithFacebookResultBlock(accessToken, this).invoke()
        }
        // An unbound third-party account is not an error: the caller has to bind an e-mail first
        return result.recoverCatching { e ->
            if (e is ApiException && e.code == ERR_THIRDPARTY_USER_NOT_FOUND) {
                Log.d(TAG, "Facebook login API returned THIRDPARTYUSER_NOT_FOUND, email binding required")
                FacebookLoginBackendResult.NeedsEmailBinding
            } else {
                // Rethrowing inside recoverCatching yields Result.failure with the same exception,
                // so every other error reaches the caller unchanged.
                throw e
            }
        }
    }

    /**
     * 注册。
     */
    suspend fun register(
        account: String,
        type: String,
        password: String,
        verifyCode: String,
    ): Result<Unit> = safeApiCall {
        // Only the success flag matters here; any data in the envelope is ignored.
        val response = api.registerUser(RegisterRequest(account, type, password, verifyCode))
        if (!response.isSuccess) {
            throw response.toApiException("注册失败")
        }
    }

    /**
     * 重置密码。
     */
    suspend fun resetPassword(
        account: String,
        accountType: String,
        newPassword: String,
        verificationCode: String,
    ): Result<Unit> = safeApiCall {
        val response = api.resetPassword(ResetPasswordRequest(account, accountType, newPassword, verificationCode))
        if (!response.isSuccess) {
            throw response.toApiException("重置密码失败")
        }
    }

    /**
     * 修改密码。
     */
    suspend fun changePassword(
        newPassword: String,
        code: String,
    ): Result<Unit> = safeApiCall {
        val response = api.changePassword(ChangeUserPasswordRequest(newPassword, code))
        if (!response.isSuccess) {
            throw response.toApiException("修改密码失败")
        }
    }

    /**
     * 修改手机号。
     */
    suspend fun changePhone(phone: String, code: String): Result<Unit> = safeApiCall {
        val response = api.changeUserPhone(ChangeUserPhoneRequest(phone, code))
        if (!response.isSuccess) {
            throw response.toApiException("修改手机号失败")
        }
    }

    suspend fun changeEmail(email: String, code: String): Result<Unit> = safeApiCall {
        val response = api.changeUserEmail(ChangeUserEmailRequest(email = email, code = code))
        if (!response.isSuccess) throw response.toApiException("修改邮箱失败")
    }

    suspend fun verifyIdentityCode(code: String): Result<Unit> = safeApiCall {
        val response = api.verifyIdentityCode(IdentityCodeRequest(code = code))
        if (!response.isSuccess) throw response.toApiException("身份认证失败")
    }

    suspend fun bindGoogleUser(
        account: String,
        type: String,
        verifyCode: String,
        idToken: String,
    ): Result<Unit> = safeApiCall {
        val response = api.bindGoogleUser(
            BindGoogleUserRequest(
                account,
                type,
                verifyCode,
                idToken,
            )
        )
        if (!response.isSuccess) throw response.toApiException("绑定 Google 账号失败")
    }

    suspend fun bindFacebookUser(
        account: String,
        type: String,
        verifyCode: String,
        accessToken: String,
    ): Result<Unit> = safeApiCall {
        val response = api.bindFacebookUser(
            BindFacebookUserRequest(
                account,
                type,
                verifyCode,
                accessToken,
            )
        )
        if (!response.isSuccess) throw response.toApiException("绑定 Facebook 账号失败")
    }

    suspend fun refreshToken(): Result<TokenData> = safeApiCall {
        // With no stored refresh token, this fails with NO_TOKEN before any network request is
        // made.
        val currentRefresh = tokenManager.getRefreshToken()
            ?: throw ApiException(NO_TOKEN_CODE, "No refresh token")
        val response = api.refreshToken(RefreshTokenRequest(refresh_token = currentRefresh))
        // On success, both the stored access token and the stored refresh token are replaced with
        // the new ones.
        extractAndSaveToken(response, "刷新 Token 失败")
    }

    suspend fun createSubUser(nickname: String): Result<SubUser> = safeApiCall {
        val response = api.createSubUser(CreateSubUserRequest(nickname = nickname))
        if (!response.isSuccess || response.data == null) throw response.toApiException("创建子用户失败")
        response.data
    }

    suspend fun getSubUsers(): Result<SubUserListResponse> = safeApiCall {
        val response = api.getSubUsers()
        if (!response.isSuccess || response.data == null) throw response.toApiException("获取子用户列表失败")
        response.data
    }

    /**
     * Makes two requests in order. The profile request must succeed. The third-party binding
     * request is best-effort: its null result leaves the flags parsed from the profile as they
     * are. Parsing also stores the user id as a side effect.
     */
    suspend fun getCurrentUserProfile(): Result<CurrentUserProfile> = safeApiCall {
        val response = api.getCurrentUser()
        val payload = response.data
        if (!response.isSuccess || payload == null) throw response.toApiException("获取账号信息失败")
        val parsed = parseCurrentUserProfile(payload)
        val thirdPartyStatus = fetchThirdPartyBindingStatus()
        parsed.merge(thirdPartyStatus)
    }

    suspend fun deleteUser(): Result<Unit> = safeApiCall {
        // Stored tokens are left untouched here; only logout clears them.
        val resp = api.deleteUser()
        if (!resp.isSuccess) throw resp.toApiException("删除账号失败")
        Unit
    }

    suspend fun getUserNotifications(
        type: Int? = null,
        status: Int? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): Result<UserNotificationListResponse> = safeApiCall {
        // Arguments are passed in the order type, status, pageSize, page, which differs from this
        // method's parameter order. Defaults request page 1 with 20 items.
        val resp = api.getUserNotifications(type, status, pageSize, page)
        val payload = resp.data
        if (!resp.isSuccess || payload == null) {
            throw resp.toApiException("获取消息列表失败")
        }
        parseUserNotificationList(payload)
    }

    suspend fun markUserNotificationRead(notificationId: Long): Result<Unit> = safeApiCall {
        val resp = api.markUserNotificationRead(notificationId)
        if (!resp.isSuccess) {
            throw resp.toApiException("消息设为已读失败")
        }
        Unit
    }

    suspend fun deleteUserNotification(notificationId: Long): Result<Unit> = safeApiCall {
        val resp = api.deleteUserNotification(notificationId)
        if (!resp.isSuccess) {
            throw resp.toApiException("删除消息失败")
        }
        Unit
    }

    suspend fun deleteAllUserNotifications(): Result<Unit> = safeApiCall {
        val response = api.deleteAllUserNotifications()
        if (!response.isSuccess) {
            throw response.toApiException("清空消息失败")
        }
    }

    suspend fun markAllUserNotificationsRead(): Result<Unit> = safeApiCall {
        val response = api.markAllUserNotificationsRead()
        if (!response.isSuccess) {
            throw response.toApiException("全部已读失败")
        }
    }

    fun logout() {
        // Clears tokens locally only; no request is sent to the backend.
        tokenManager.clearTokens()
    }

    fun isLoggedIn(): Boolean = tokenManager.isLoggedIn()

    /**
     * Empty string when no id has been stored yet; parseCurrentUserProfile is what stores it.
     */
    val currentUserId: String
        get() = tokenManager.getUserId() ?: ""

    /** The same id as [currentUserId], in the call form navigation uses. */
    @JvmName("currentUserIdValue")
    fun getCurrentUserId(): String = currentUserId

    /**
     * Reads the same stored user id as currentUserId, with the same empty-string fallback.
     */
    val currentPushExternalId: String
        get() = tokenManager.getUserId() ?: ""

    suspend fun changeNickname(nickname: String): Result<Unit> = safeApiCall {
        val response = api.changeNickname(ChangeNicknameRequest(nickname))
        if (!response.isSuccess) {
            throw response.toApiException("修改昵称失败")
        }
    }

    suspend fun changeAvatar(avatarFile: File): Result<Unit> = safeApiCall {
        // The MIME type comes only from the file extension. The file contents are read when OkHttp
        // writes the request, so an unreadable file surfaces as the NETWORK failure from
        // safeApiCall.
        val part = avatarFile.asRequestBody(avatarFile.guessImageMimeType().toMediaType())
        // The form field name is "avatar", and the file's own name is sent as the part's filename.
        val body = MultipartBody.Part.createFormData("avatar", avatarFile.name, part)
        val response = api.changeAvatar(body)
        if (!response.isSuccess) {
            throw response.toApiException("修改头像失败")
        }
    }

    suspend fun changeBirthday(birthday: String): Result<Unit> = safeApiCall {
        val response = api.changeBirthday(ChangeBirthdayRequest(birthday))
        if (!response.isSuccess) {
            throw response.toApiException("修改生日失败")
        }
    }

    /**
     * 修改性别
     */
    suspend fun changeGender(gender: String): Result<Unit> = safeApiCall {
        val response = api.changeGender(ChangeGenderRequest(gender))
        if (!response.isSuccess) throw response.toApiException("修改性别失败")
    }

    /**
     * 修改子用户昵称
     */
    suspend fun changeSubUserNickname(subUserId: Int, nickname: String): Result<Unit> = safeApiCall {
        val response = api.changeSubUserNickname(subUserId, ChangeSubUserNicknameRequest(nickname))
        if (!response.isSuccess) throw response.toApiException("修改子用户昵称失败")
    }

    /**
     * 修改子用户性别
     */
    suspend fun changeSubUserGender(subUserId: Int, gender: String): Result<Unit> = safeApiCall {
        val response = api.changeSubUserGender(subUserId, ChangeSubUserGenderRequest(gender))
        if (!response.isSuccess) throw response.toApiException("修改子用户性别失败")
    }

    /**
     * 删除子用户
     */
    suspend fun deleteSubUser(subUserId: Int): Result<Unit> = safeApiCall {
        val response = api.deleteSubUser(subUserId)
        if (!response.isSuccess) throw response.toApiException("删除子用户失败")
    }

    /**
     * 从 TokenWrapper 中提取 TokenData 并保存
     */
    private fun extractAndSaveToken(
        response: ApiResponse<TokenWrapper>,
        defaultError: String
    ): TokenData {
        // Checks run in order: envelope failure, missing token, empty access token. Tokens are
        // saved only after all three pass, so a failed login or refresh keeps the previously
        // stored tokens.
        if (!response.isSuccess) throw response.toApiException(defaultError)
        val tokenData = response.data?.resolvedToken
            ?: throw ApiException(NO_TOKEN_CODE, "服务器未返回 Token")

        if (tokenData.accessToken.isEmpty()) {
            throw ApiException(NO_TOKEN_CODE, "服务器返回的 accessToken 为空")
        }

        saveTokenData(tokenData)

        return tokenData
    }

    /**
     * 保存 Token 到 TokenManager
     */
    internal fun saveTokenData(token: TokenData) {
        // Both values are written together, as returned by the server; no field is validated here
        // beyond the access-token check in extractAndSaveToken.
        tokenManager.saveTokens(token.accessToken, token.refreshToken)
    }


    /**
     * Any exception, an unsuccessful envelope, or data in an unrecognised shape all collapse to
     * null, which merge treats as "keep the profile's own flags".
     */
    private suspend fun fetchThirdPartyBindingStatus(): ThirdPartyBindingStatus? {
        return runCatching {
            val envelope = api.getThirdPartyUsers()
            if (!envelope.isSuccess) null else envelope.data.toBindingStatusOrNull()
        }.getOrNull()
    }

    /**
     * For each field, the first key present in the payload wins, even if its value is null or
     * blank. Example: {"id": null, "userId": "42"} yields an empty id, because "id" is present and
     * holds JSON null.
     */
    private fun parseCurrentUserProfile(payload: JsonObject): CurrentUserProfile {
        val userId = findString(payload, "id", "userId", "user_id", "uid").orEmpty()
        // A profile without an id keeps whatever id was saved earlier instead of clearing it.
        if (userId.isNotBlank()) {
            tokenManager.saveUserId(userId)
            tokenManager.savePushExternalId(userId)
        }
        return CurrentUserProfile(
            id = userId,
            nickname = findString(payload, "nickname", "name").orEmpty(),
            avatarUrl = findString(payload, "avatar", "avatarUrl", "avatarURI", "avatarUri").orEmpty(),
            birthday = findString(payload, "birthday", "birthDay").orEmpty(),
            gender = findString(payload, "gender", "sex").orEmpty(),
            phone = findString(payload, "phone", "phoneNumber", "mobile", "mobilePhone").orEmpty(),
            email = findString(payload, "email", "mail").orEmpty(),
            isWeChatBound = findBoolean(payload, "wechatBound", "weChatBound", "isWechatBound", "isWeChatBound")
                ?: hasBoundAccount(payload, "wechatUser", "weChatUser"),
            isGoogleBound = findBoolean(payload, "googleBound", "isGoogleBound")
                ?: hasBoundAccount(payload, "googleUser"),
            isFacebookBound = findBoolean(payload, "facebookBound", "isFacebookBound")
                ?: hasBoundAccount(payload, "facebookUser")
        )
    }

    private fun parseUserNotificationList(payload: JsonObject): UserNotificationListResponse {
        // Elements that are not objects or have no id are dropped silently.
        val items = payload.extractNotificationArray()
            .mapNotNull { element -> element.asUserNotificationOrNull() }

        // Falls back to the number of items received, or to 20 when the page is empty. Example: no
        // pageSize key and 7 items gives a pageSize of 7.
        val pageSize = payload.lookupInt("pageSize", "size") ?: items.size.takeIf { it > 0 } ?: 20
        val page = payload.lookupInt("page", "pageNum", "currentPage") ?: 1
        val totalNum = payload.lookupLong("totalNum", "total", "count") ?: items.size.toLong()
        // Ceiling division when the server omits the page count. Example: totalNum 45 and pageSize
        // 20 give (45 + 19) / 20 = 3 pages.
        val totalPages = payload.lookupInt("totalPages", "pages") ?: if (totalNum == 0L) {
            0
        } else {
            ((totalNum + pageSize - 1) / pageSize).toInt()
        }

        return UserNotificationListResponse(
            notifications = items,
            pageSize = pageSize,
            page = page,
            totalNum = totalNum,
            totalPages = totalPages
        )
    }

    /**
     * Picks the first key present, then returns null for JSON null, for values asString rejects
     * (objects, arrays) and for blank strings.
     */
    private fun findString(obj: JsonObject, vararg keys: String): String? {
        return keys.asSequence()
            .mapNotNull { getValidElement(obj, it) }
            .firstOrNull()
            ?.let { element ->
                when {
                    element.isJsonNull -> null
                    else -> runCatching { element.asString }.getOrNull()?.takeIf { it.isNotBlank() }
                }
            }
    }

    /**
     * Booleans are taken as is. Numbers are true when asInt is not zero. The strings true/1/yes/y
     * and false/0/no/n are matched after trimming and lowercasing. Anything else gives null, so
     * the caller falls back to hasBoundAccount.
     */
    private fun findBoolean(obj: JsonObject, vararg keys: String): Boolean? {
        return keys.asSequence()
            .mapNotNull { getValidElement(obj, it) }
            .firstOrNull()
            ?.let { element ->
                when {
                    element.isJsonNull -> null
                    else -> runCatching {
                        when {
                            element.isJsonPrimitive && element.asJsonPrimitive.isBoolean -> element.asBoolean
                            element.isJsonPrimitive && element.asJsonPrimitive.isNumber -> element.asInt != 0
                            element.isJsonPrimitive && element.asJsonPrimitive.isString -> when (element.asString.trim().lowercase()) {
                                "true", "1", "yes", "y" -> true
                                "false", "0", "no", "n" -> false
                                else -> null
                            }
                            else -> null
                        }
                    }.getOrNull()
                }
            }
    }

    /**
     * True if any listed key holds something non-empty. Example: {"googleUser": {}} gives false,
     * while {"googleUser": {"id": 1}} gives true. Numbers and other primitives fall through to
     * true.
     */
    private fun hasBoundAccount(obj: JsonObject, vararg keys: String): Boolean {
        return keys.any { key ->
            val element = getValidElement(obj, key)
            when {
                element == null -> false
                element.isJsonNull -> false
                element.isJsonObject -> element.asJsonObject.entrySet().isNotEmpty()
                element.isJsonArray -> element.asJsonArray.size() > 0
                element.isJsonPrimitive && element.asJsonPrimitive.isString -> element.asString.isNotBlank()
                element.isJsonPrimitive && element.asJsonPrimitive.isBoolean -> element.asBoolean
                else -> true
            }
        }
    }

    /**
     * A key present with JSON null returns a JsonNull element, not Kotlin null, which is why
     * callers check isJsonNull separately.
     */
    private fun getValidElement(obj: JsonObject, key: String): JsonElement? {
        return if (obj.has(key)) obj.get(key) else null
    }

    /**
     * The error code is taken, in order, from the envelope's errCode, then its state, then its
     * numeric code, and only then from the HTTP status. Example: a 404 with an empty body parses
     * to null and gives code "404".
     */
    private suspend fun <T> safeApiCall(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: HttpException) {
            val errorBody = e.parseErrorEnvelope()
            val code = errorBody?.resolveErrorCode()?.takeIf { it.isNotBlank() } ?: e.code().toString()
            val message = errorBody?.errorMessage
            Result.failure(apiException(code, message, "请求失败 (${e.code()})"))
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(ApiException("NETWORK", networkRequestFailureMessage()))
        }
    }

    private fun HttpException.parseErrorEnvelope(): ApiResponse<*>? {
        return try {
            // errorBody().string() consumes the OkHttp body, so it can be read only once per
            // response.
            response()?.errorBody()?.string()?.let { raw ->
                gson.fromJson(raw, ApiResponse::class.java)
            }
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private const val TAG = "AuthRepository"
        /**
         * Compared against errCode only, in both the envelope path and the HTTP-error path.
         */
        private const val ERR_THIRDPARTY_USER_NOT_FOUND = "THIRDPARTYUSER_NOT_FOUND"
    }
}

data class PasswordStatus(val hasPassword: Boolean, val usePswLogin: Boolean)

private const val GOOGLE_BIND_REQUIRED_CODE = "THIRDPARTYUSER_NOT_FOUND"

private const val NO_TOKEN_CODE = "NO_TOKEN"

internal fun ApiResponse<*>.resolveErrorCode(): String {
    // Empty strings are skipped at each step. Example: errCode "" and state "" with code 401 gives
    // "401".
    return errCode.ifEmpty { state.ifEmpty { code.toString() } }
}

/**
 * The code defaults to resolveErrorCode, and the message comes from the backend when it is
 * non-blank.
 */
fun ApiResponse<*>.toApiException(defaultError: String, code: String = resolveErrorCode()): ApiException {
    return apiException(code = code, backendMessage = errorMessage, defaultError = defaultError)
}

fun apiException(
    code: String,
    backendMessage: String?,
    defaultError: String
): ApiException {
    // A blank backend message counts as absent. isBackendMessage is true only when a
    // non-blank backend message is used.
    val resolvedBackendMessage = backendMessage?.takeIf { it.isNotBlank() }
    return ApiException(
        code,
        resolvedBackendMessage ?: defaultError,
        isBackendMessage = resolvedBackendMessage != null
    )
}

/**
 * Localized again on each call, so the text follows the language in effect at the time of the
 * failure.
 */
fun networkRequestFailureMessage(): String = "网络请求失败，请稍后重试".localized()

internal fun CurrentUserProfile.merge(
    bindingStatus: ThirdPartyBindingStatus?
): CurrentUserProfile {
    // A null status means the binding request failed or gave nothing usable, so the profile's own
    // flags are kept.
    if (bindingStatus == null) return this
    // A non-null status replaces all three flags, including any that the profile payload reported
    // as true.
    return copy(
        isWeChatBound = bindingStatus.isWeChatBound,
        isGoogleBound = bindingStatus.isGoogleBound,
        isFacebookBound = bindingStatus.isFacebookBound
    )
}

/**
 * Explicit boolean flags on an object take priority. Otherwise the data is read as a list of
 * account entries, and an empty list gives null rather than all-false.
 */
private fun JsonElement?.toBindingStatusOrNull(): ThirdPartyBindingStatus? {
    if (this == null || isJsonNull) return null
    if (isJsonObject) {
        asJsonObject.toDirectBindingStatusOrNull()?.let { return it }
    }
    return extractThirdPartyAccounts()
        .takeIf { it.isNotEmpty() }
        ?.toBindingStatusOrNull()
}

private fun JsonElement.extractThirdPartyAccounts(): List<ThirdPartyUserAccount> {
    return when {
        // Elements that are not objects, or that have no identifying field, are skipped.
        isJsonArray -> asJsonArray.mapNotNull { element -> element.asThirdPartyUserAccountOrNull() }
        isJsonObject -> asJsonObject.extractThirdPartyAccounts()
        else -> emptyList()
    }
}

private fun JsonObject.extractThirdPartyAccounts(): List<ThirdPartyUserAccount> {
    // The first key holding an array wins, even if none of its elements qualify. Example:
    // {"items": []} gives an empty list, and the object itself is not tried as an account.
    val candidateArray = listOf(
        "subUsers",
        "items",
        "list",
        "records",
        "accounts",
        "thirdPartyUsers"
    ).firstNotNullOfOrNull { key ->
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { element ->
            element.asThirdPartyUserAccountOrNull()
        }
    }
    // With no array under any key, the object is treated as a single account entry.
    return candidateArray ?: listOfNotNull(asThirdPartyUserAccountOrNull())
}

private fun JsonObject.toDirectBindingStatusOrNull(): ThirdPartyBindingStatus? {
    val wechat = lookupBoolean("wechatBound", "weChatBound", "isWechatBound", "isWeChatBound")
    val google = lookupBoolean("googleBound", "isGoogleBound")
    val facebook = lookupBoolean("facebookBound", "isFacebookBound")
    // One present flag is enough to trust this shape; the flags that are absent default to false.
    if (wechat == null && google == null && facebook == null) {
        return null
    }
    return ThirdPartyBindingStatus(
        isWeChatBound = wechat ?: false,
        isGoogleBound = google ?: false,
        isFacebookBound = facebook ?: false
    )
}

private fun JsonElement.asThirdPartyUserAccountOrNull(): ThirdPartyUserAccount? {
    if (!isJsonObject) return null
    val obj = asJsonObject
    return ThirdPartyUserAccount(
        provider = obj.lookupString("provider", "name").orEmpty(),
        type = obj.lookupString("type").orEmpty(),
        platform = obj.lookupString("platform").orEmpty(),
        thirdPartyType = obj.lookupString("thirdPartyType", "third_party_type").orEmpty(),
        channel = obj.lookupString("channel").orEmpty()
    ).takeIf {
        // An entry is kept only if at least one of its five fields is non-blank.
        it.provider.isNotBlank() ||
            it.type.isNotBlank() ||
            it.platform.isNotBlank() ||
            it.thirdPartyType.isNotBlank() ||
            it.channel.isNotBlank()
    }
}

private fun List<ThirdPartyUserAccount>.toBindingStatusOrNull(): ThirdPartyBindingStatus? {
    // Each account contributes its normalized provider string, and duplicates collapse in the set.
    val providers = mapTo(mutableSetOf()) { it.normalizedProvider() }
        .filter { it.isNotBlank() }
        .toSet()
    // Returns null when accounts exist but none yields a provider name, so unreadable data does
    // not clear every binding.
    if (isNotEmpty() && providers.isEmpty()) return null
    return ThirdPartyBindingStatus(
        isWeChatBound = providers.any { it.contains("wechat") || it.contains("weixin") || it == "wx" },
        isGoogleBound = providers.any { it.contains("google") },
        isFacebookBound = providers.any { it.contains("facebook") }
    )
}

private fun ThirdPartyUserAccount.normalizedProvider(): String {
    // Uses the first non-blank field in this fixed order. Example: provider "" and type " Facebook
    // " give "facebook".
    return listOf(
        provider,
        type,
        platform,
        thirdPartyType,
        channel
    ).firstOrNull { it.isNotBlank() }.orEmpty().trim().lowercase()
}

// Only the first key present in the object is considered, even if its value is null or blank.
private fun JsonObject.lookupString(vararg keys: String): String? {
    val value = keys.asSequence()
        .mapNotNull { key -> lookupElement(key) }
        .firstOrNull() ?: return null
    if (value.isJsonNull) return null
    return runCatching { value.asString }.getOrNull()?.takeIf { it.isNotBlank() }
}

// Accepts JSON booleans, numbers (non-zero is true) and common textual flags.
private fun JsonObject.lookupBoolean(vararg keys: String): Boolean? {
    val value = keys.asSequence()
        .mapNotNull { key -> lookupElement(key) }
        .firstOrNull() ?: return null
    if (value.isJsonNull) return null
    // Same value rules as findBoolean; thrown conversion errors become null.
    return runCatching {
        when {
            value.isJsonPrimitive && value.asJsonPrimitive.isBoolean -> value.asBoolean
            value.isJsonPrimitive && value.asJsonPrimitive.isNumber -> value.asInt != 0
            value.isJsonPrimitive && value.asJsonPrimitive.isString -> {
                when (value.asString.trim().lowercase()) {
                    "1", "true", "yes", "y" -> true
                    "0", "false", "no", "n" -> false
                    else -> null
                }
            }
            else -> null
        }
    }.getOrNull()
}

internal fun JsonObject.lookupLong(vararg keys: String): Long? {
    // Only the first key present counts; JSON null, objects and non-numeric strings give null
    // through toLongLike.
    return keys.asSequence()
        .mapNotNull { key -> lookupElement(key) }
        .firstOrNull()
        ?.toLongLike()
}

internal fun JsonObject.lookupInt(vararg keys: String): Int? {
    // Narrowed with Long.toInt, which keeps only the low 32 bits of the value.
    return lookupLong(*keys)?.toInt()
}

private fun JsonObject.lookupElement(key: String): JsonElement? = if (has(key)) get(key) else null

internal fun JsonObject.extractNotificationArray(): List<JsonElement> {
    // The first key holding an array wins. With no match, the list is empty and the page totals
    // fall back to zero items.
    val nested = listOf("notifications", "items", "list", "records", "rows", "products")
        .firstNotNullOfOrNull { key -> get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() }
    return nested.orEmpty()
}

// The payload may be a JSON object or a JSON-encoded string holding one.
private fun extractInvitationId(notification: JsonObject): String? {
    val payloadElement = notification.get("payload") ?: return null
    if (payloadElement.isJsonNull) return null
    val payloadObj = when {
        payloadElement.isJsonObject -> payloadElement.asJsonObject
        payloadElement.isJsonPrimitive && payloadElement.asJsonPrimitive.isString -> {
            val payloadStr = payloadElement.asString
            if (payloadStr.isBlank()) null
            else runCatching { JsonParser.parseString(payloadStr).asJsonObject }.getOrNull()
        }
        else -> null
    } ?: return null
    // The id must sit under a "data" object inside the payload; any other shape gives null.
    val dataElement = payloadObj.get("data") ?: return null
    if (!dataElement.isJsonObject) return null
    val dataObj = dataElement.asJsonObject
    val invitationIdElement = dataObj.get("invitationId") ?: dataObj.get("invitation_id")
    if (invitationIdElement == null || invitationIdElement.isJsonNull) return null
    return runCatching {
        // Numeric ids are turned into text through asLong. Example: 12 becomes "12".
        if (invitationIdElement.isJsonPrimitive && invitationIdElement.asJsonPrimitive.isNumber) {
            invitationIdElement.asLong.toString()
        } else {
            invitationIdElement.asString
        }
    }.getOrNull()?.takeIf { it.isNotBlank() }
}

internal fun JsonElement.asUserNotificationOrNull(): UserNotification? {
    if (!isJsonObject) return null
    val obj = asJsonObject
    val id = obj.lookupString("id", "notificationId", "notification_id").orEmpty()
    // Entries without a usable id are discarded by the caller's mapNotNull.
    if (id.isBlank()) return null
    val readFromBoolean = obj.lookupBoolean("isRead", "read")
    // Status 2 marks a read notification.
    val readFromStatus = obj.lookupLong("status")?.let { it == 2L }
    return UserNotification(
        id = id,
        title = obj.lookupString("title", "name", "subject").orEmpty(),
        content = obj.lookupString("content", "body", "message", "description").orEmpty(),
        createdAt = obj.lookupString("createdAt", "createTime", "created_at", "time", "date").orEmpty(),
        isRead = readFromBoolean ?: (readFromStatus ?: false),
        type = obj.lookupInt("type", "category"),
        status = obj.lookupInt("status"),
        invitationId = extractInvitationId(obj) ?: obj.lookupString("invitationId", "invitation_id")
    )
}

private fun JsonElement.toLongLike(): Long? {
    if (isJsonNull) return null
    val element = this
    return runCatching {
        when {
            element.isJsonPrimitive && element.asJsonPrimitive.isNumber -> element.asLong
            // Strings are trimmed before parsing. Example: " 15 " gives 15, while "abc" throws and
            // is caught as null.
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> element.asString.trim().toLong()
            else -> null
        }
    }.getOrNull()
}

internal fun File.guessImageMimeType(): String {
    // Only png maps to its own type; any other extension, or none at all, is sent as image/jpeg.
    return when (extension.lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        else -> "image/jpeg"
    }
}
