package com.velsano.toothbrush.data.network

class AuthRepository(
    private val api: AuthApiService,
    private val tokenManager: TokenManager
) {

    /**
     * 修改性别
     */
    suspend fun changeGender(gender: String): Result<Unit> = safeApiCall {
        val response = api.changeGender(ChangeGenderRequest(gender))
        if (!response.isSuccess()) throw response.toApiException("修改性别失败")
    }

    /**
     * 修改子用户昵称
     */
    suspend fun changeSubUserNickname(subUserId: Int, nickname: String): Result<Unit> = safeApiCall {
        val response = api.changeSubUserNickname(subUserId, ChangeSubUserNicknameRequest(nickname))
        if (!response.isSuccess()) throw response.toApiException("修改子用户昵称失败")
    }

    /**
     * 修改子用户性别
     */
    suspend fun changeSubUserGender(subUserId: Int, gender: String): Result<Unit> = safeApiCall {
        val response = api.changeSubUserGender(subUserId, ChangeSubUserGenderRequest(gender))
        if (!response.isSuccess()) throw response.toApiException("修改子用户性别失败")
    }

    /**
     * 删除子用户
     */
    suspend fun deleteSubUser(subUserId: Int): Result<Unit> = safeApiCall {
        val response = api.deleteSubUser(subUserId)
        if (!response.isSuccess()) throw response.toApiException("删除子用户失败")
    }

    /**
     * 从 TokenWrapper 中提取 TokenData 并保存
     */
    private fun extractAndSaveToken(
        response: ApiResponse<TokenWrapper>,
        defaultError: String
    ): TokenData {
        // A server-reported failure is thrown before the token is read.
        if (!response.isSuccess()) throw response.toApiException(defaultError)
        // A missing data body and a null resolvedToken both end as NO_TOKEN.
        val tokenData = response.data?.resolvedToken
            ?: throw ApiException("NO_TOKEN", "服务器未返回 Token")

        // Only accessToken is checked here; refreshToken is passed to saveTokens as received.
        if (tokenData.accessToken.isEmpty()) {
            throw ApiException("NO_TOKEN", "服务器返回的 accessToken 为空")
        }

        // Saved only after every check passes, so a failed or tokenless response never overwrites
        // the stored tokens.
        saveTokenData(tokenData)

        return tokenData
    }

    /**
     * 保存 Token 到 TokenManager
     */
    private fun saveTokenData(token: TokenData) {
        tokenManager.saveTokens(token.accessToken, token.refreshToken)
    }

}
