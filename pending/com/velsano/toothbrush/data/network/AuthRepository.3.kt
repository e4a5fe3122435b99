package com.velsano.toothbrush.data.network

class AuthRepository(
    val api: AuthApiService,
) {
    suspend fun changeEmail(email: String, code: String): Result<Unit> = safeApiCall {
        val response = api.changeUserEmail(ChangeUserEmailRequest(email = email, code = code))
        // A non-success response is thrown inside safeApiCall rather than returned.
        if (!response.isSuccess()) throw response.toApiException("修改邮箱失败")
    }

    suspend fun verifyIdentityCode(code: String): Result<Unit> = safeApiCall {
        val response = api.verifyIdentityCode(IdentityCodeRequest(code = code))
        if (!response.isSuccess()) throw response.toApiException("身份认证失败")
    }

    suspend fun bindGoogleUser(
        key: String,
        type: String,
        code: String,
        idToken: String,
    ): Result<Unit> = safeApiCall {
        // Arguments are positional, so their order must match the BindGoogleUserRequest
        // constructor. Swapping the String values still compiles but sends wrong fields.
        val response = api.bindGoogleUser(
            BindGoogleUserRequest(
                key,
                type,
                code,
                idToken,
            )
        )
        if (!response.isSuccess()) throw response.toApiException("绑定 Google 账号失败")
    }

    suspend fun bindFacebookUser(
        key: String,
        type: String,
        code: String,
        accessToken: String,
    ): Result<Unit> = safeApiCall {
        // Positional too, and must follow BindFacebookUserRequest's parameter order.
        val response = api.bindFacebookUser(
            BindFacebookUserRequest(
                key,
                type,
                code,
                accessToken,
            )
        )
        if (!response.isSuccess()) throw response.toApiException("绑定 Facebook 账号失败")
    }

}
