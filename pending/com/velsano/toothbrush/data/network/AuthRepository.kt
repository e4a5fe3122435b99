package com.velsano.toothbrush.data.network

import android.util.Log
import com.google.gson.Gson
import retrofit2.HttpException

class AuthRepository(
  private val api: AuthApiService,
  private val tokenManager: TokenManager
) {
  private val gson = Gson()

  suspend fun sendVerificationCode(
    key: String,
    type: String,
    usage: String
  ): Result<SendCodeResponse> = safeApiCall {
    val resp = api.sendVerificationCode(SendCodeRequest(key, type, usage))
    if (resp.isSuccess && resp.data != null) resp.data
    else throw resp.toApiException("发送验证码失败")
  }

  suspend fun loginWithCode(
    key: String,
    type: String,
    code: String
  ): Result<TokenData> = safeApiCall {
    val resp = api.loginWithVerificationCode(LoginVcRequest(key, type, code))
    extractAndSaveToken(resp, "登录失败")
  }

  suspend fun loginWithPassword(
    key: String,
    type: String,
    password: String
  ): Result<TokenData> = safeApiCall {
    val resp = api.loginWithPassword(LoginPasswordRequest(key, type, password))
    extractAndSaveToken(resp, "登录失败")
  }

  /**
   * Uses its own try/catch rather than safeApiCall so the missing-user code can be read from HTTP
   * error bodies as well as from a normal reply.
   */
  suspend fun loginWithGoogleIdToken(idToken: String): Result<GoogleLoginBackendResult> = try {
    Log.d(TAG, "Calling Google login API, path=v1/auth/login/google, tokenLength=${idToken.length}")
    val resp = api.loginWithGoogle(GoogleLoginRequest(googleIdToken = idToken))
    Log.d(
      TAG,
      "Google login API returned, isSuccess=${resp.isSuccess}, code=${resp.code}, state=${resp.state}, message=${resp.errorMessage.ifBlank { "<empty>" }}"
    )
    if (resp.isSuccess) {
      val tokenData = resp.data?.resolvedToken
        ?: throw ApiException("NO_TOKEN", "Google 登录未返回 token")
      saveTokenData(tokenData)
      Result.success(GoogleLoginBackendResult.LoggedIn(tokenData))
    } else {
      // An unknown Google account is a success result, not an error, so the caller can move on to
      // email binding.
      if (resp.errCode == "THIRDPARTYUSER_NOT_FOUND") {
        Log.d(TAG, "Google login API returned THIRDPARTYUSER_NOT_FOUND via errCode, email binding required")
        return Result.success(GoogleLoginBackendResult.NeedsEmailBinding)
      }
      throw resp.toApiException(
        fallbackMessage = "Google 登录失败",
        fallbackErrorCode = resp.resolveErrorCode()
      )
    }
  } catch (e: HttpException) {
    val errorResp = parseErrorEnvelope(e)
    // The same code may come in a non-2xx body, so both paths must map it to NeedsEmailBinding.
    if (errorResp?.errCode == "THIRDPARTYUSER_NOT_FOUND") {
      Log.d(TAG, "Google login API returned THIRDPARTYUSER_NOT_FOUND via errCode, email binding required")
      Result.success(GoogleLoginBackendResult.NeedsEmailBinding)
    } else {
      // If the body is unreadable or has a blank code, the HTTP status is used instead, e.g.
      // "401".
      val errCode = errorResp?.resolveErrorCode()?.takeIf { it.isNotBlank() } ?: e.code().toString()
      Result.failure(apiException(errCode, errorResp?.errorMessage, "请求失败 (${e.code()})"))
    }
  } catch (e: ApiException) {
    Result.failure(e)
  } catch (e: Exception) {
    Result.failure(ApiException("NETWORK", networkRequestFailureMessage()))
  }

  private companion object {
    private const val TAG = "AuthRepository"
  }
}

data class PasswordStatus(val hasPassword: Boolean, val usePswLogin: Boolean)
