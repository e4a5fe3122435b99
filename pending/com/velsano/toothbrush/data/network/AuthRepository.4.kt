package com.velsano.toothbrush.data.network

class AuthRepository(
    internal val api: AuthApiService,
    private val tokenManager: TokenManager
) {
    suspend fun refreshToken(): Result<TokenData> = safeApiCall {
        // With no stored refresh token this throws before any request is sent.
        val currentRefresh = tokenManager.getRefreshToken()
            ?: throw ApiException("NO_TOKEN", "No refresh token")
        val response = api.refreshToken(RefreshTokenRequest(refresh_token = currentRefresh))
        extractAndSaveToken(response, "刷新 Token 失败")
    }

    suspend fun createSubUser(nickname: String): Result<SubUser> = safeApiCall {
        val response = api.createSubUser(CreateSubUserRequest(nickname = nickname))
        // A success flag with null data still counts as a failure.
        if (!response.isSuccess || response.data == null) throw response.toApiException("创建子用户失败")
        response.data
    }

    suspend fun getSubUsers(): Result<SubUserListResponse> = safeApiCall {
        val response = api.getSubUsers()
        if (!response.isSuccess || response.data == null) throw response.toApiException("获取子用户列表失败")
        response.data
    }

    suspend fun getCurrentUserProfile(): Result<CurrentUserProfile> = safeApiCall {
        val response = api.getCurrentUser()
        val payload = response.data
        if (!response.isSuccess || payload == null) throw response.toApiException("获取账号信息失败")
        val parsed = parseCurrentUserProfile(payload)
        // The binding status is fetched in a second request, only after the profile is parsed, and
        // merged into it.
        val thirdPartyStatus = fetchThirdPartyBindingStatus()
        parsed.merge(thirdPartyStatus)
    }

}
