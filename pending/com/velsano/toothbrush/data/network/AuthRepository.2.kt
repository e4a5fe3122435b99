package com.velsano.toothbrush.data.network

import android.util.Log

class AuthRepository(
    private val api: AuthApiService = AuthNetwork.authApiService,
    private val userApi: UserApiService = AuthNetwork.userApiService,
) {
    companion object {
        private const val TAG = "AuthRepository"
        /**
         * Compared exactly against ApiException.code, so it must match the backend error string
         * character for character.
         */
        private const val ERR_THIRDPARTY_USER_NOT_FOUND = "THIRDPARTYUSER_NOT_FOUND"
    }

    /**
     * 用 Facebook AccessToken 调用后端接口。未绑定（THIRDPARTYUSER_NOT_FOUND）→ NeedsEmailBinding。
     */
    suspend fun loginWithFacebookAccessToken(
        accessToken: String,
    ): Result<FacebookLoginBackendResult> {
        val result = safeApiCall<FacebookLoginBackendResult> {
            val body = FacebookLoginLinkRequest(facebookAccessToken = accessToken)
            // Only the fact that a token was submitted is logged, never the token value.
            Log.d(TAG, "Facebook login API 请求：facebookAccessToken 已提交")

            val response = api.loginWithFacebookToken(body)
            Log.d(
                TAG,
                "Facebook login API 响应：isSuccess=${response.isSuccess()}, code=${response.err}, message=${response.errmsg}, hasData=${response.data != null}",
            )

            if (response.isSuccess()) {
                val data = response.data
                    ?: throw ApiException("FACEBOOK_LOGIN_FAILED", "Facebook 登录成功但无数据")
                // The success value is whatever signInWithUserToken produces from the backend
                // token.
                signInWithUserToken(data.token)
            } else {
                throw response.toApiException("Facebook 登录失败")
            }
        }
        // An unbound third-party account is not an error: the caller has to bind an e-mail first
        return result.recoverCatching { e ->
            if (e is ApiException && e.code == ERR_THIRDPARTY_USER_NOT_FOUND) {
                Log.d(TAG, "Facebook login API returned THIRDPARTYUSER_NOT_FOUND, email binding required")
                FacebookLoginBackendResult.NeedsEmailBinding
            } else {
                // Rethrowing inside recoverCatching keeps the original failure in the returned
                // Result instead of letting it escape the function.
                throw e
            }
        }
    }

    /**
     * 注册。
     */
    suspend fun register(
        key: String,
        type: String,
        password: String,
        code: String,
    ): Result<Unit> = safeApiCall {
        val response = api.registerUser(RegisterRequest(key, type, password, code))
        // Throwing here is how a non-success response becomes a failed Result.
        if (!response.isSuccess()) {
            throw response.toApiException("注册失败")
        }
    }

    /**
     * 重置密码。
     */
    suspend fun resetPassword(
        key: String,
        type: String,
        newPassword: String,
        code: String,
    ): Result<Unit> = safeApiCall {
        val response = api.resetPassword(ResetPasswordRequest(key, type, newPassword, code))
        if (!response.isSuccess()) {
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
        if (!response.isSuccess()) {
            throw response.toApiException("修改密码失败")
        }
    }

    /**
     * 修改手机号。
     */
    suspend fun changePhone(phone: String, code: String): Result<Unit> = safeApiCall {
        val response = api.changeUserPhone(ChangeUserPhoneRequest(phone, code))
        if (!response.isSuccess()) {
            throw response.toApiException("修改手机号失败")
        }
    }

}
