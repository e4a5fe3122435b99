package com.velsano.toothbrush.data.network

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import stubs.backend.Backend
import kotlin.random.Random

/** Starts the backend stand-in, points the app's ApiClient at it and signs fresh phone accounts in. */
class BackendSession {
    val tokens = TokenManager(ApplicationProvider.getApplicationContext())
    val auth: AuthRepository

    init {
        Backend.start() // sets -Dtoothbrush.apiBaseUrl, which ServiceEndpointConfigs.Default reads
        ApiClient.init(tokens)
        auth = AuthRepository(ApiClient.authApi, tokens)
    }

    fun newPhone() = "139" + Random.nextInt(10_000_000, 99_999_999)

    fun signIn(phone: String = newPhone()): String = runBlocking {
        auth.sendVerificationCode(account = phone, type = "phone", scene = "login").getOrThrow()
        auth.loginWithCode(account = phone, type = "phone", verifyCode = Backend.lastCode(phone)!!).getOrThrow()
        phone
    }
}

fun Result<*>.errorCode(): String? = (exceptionOrNull() as? ApiException)?.code
