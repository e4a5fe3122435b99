package com.velsano.toothbrush.data.network

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val session = BackendSession()
    /**
     * The same AuthRepository the session signs in with, so tokens stored by session.signIn are
     * the ones these calls use.
     */
    private val auth = session.auth

    @Test
    fun logsInWithTheSentCodeAndRefusesAWrongOne() = runBlocking {
        val phone = session.newPhone()
        auth.sendVerificationCode(phone, "phone", "login").getOrThrow()
        // Picks a code that can't match the one just sent: "000000" unless that is the real code,
        // then "111111".
        val wrong = auth.loginWithCode(phone, "phone", "000000".takeIf { it != Backend.lastCode(phone) } ?: "111111")
        assertEquals("VERIFY_CODE_ERROR", wrong.errorCode())
        assertFalse(auth.isLoggedIn())

        auth.loginWithCode(phone, "phone", Backend.lastCode(phone)!!).getOrThrow()
        assertTrue(auth.isLoggedIn())
        assertEquals(phone, auth.getCurrentUserProfile().getOrThrow().phone)
        // The cached currentUserId must agree with what getCurrentUserId returns once logged in.
        assertEquals(auth.currentUserId, auth.getCurrentUserId())
    }

    @Test
    fun registersAnEmailAccountAndLogsInWithItsPassword() = runBlocking {
        // nanoTime keeps the address new on every run, so register never meets an existing
        // account.
        val email = "u${System.nanoTime()}@example.com"
        auth.sendVerificationCode(email, "email", "register").getOrThrow()
        auth.register(email, "email", "abc123", Backend.lastCode(email)!!).getOrThrow()
        assertEquals("PASSWORD_ERROR", auth.loginWithPassword(email, "email", "wrong1").errorCode())
        auth.loginWithPassword(email, "email", "abc123").getOrThrow()
        assertEquals(email, auth.getCurrentUserProfile().getOrThrow().email)
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnTheNextCall() = runBlocking {
        session.signIn()
        val before = session.tokens.getAccessToken()
        // 3 hours, or 10,800,000 ms, is enough to expire the access token; the profile call still
        // succeeds and leaves a different token stored.
        Backend.advanceClock(3 * 60 * 60 * 1000L)
        assertTrue(auth.getCurrentUserProfile().isSuccess)
        assertNotEquals(before, session.tokens.getAccessToken())
    }

    @Test
    fun anExpiredRefreshTokenEndsTheSession() = runBlocking {
        session.signIn()
        // 31 days, or 2,678,400,000 ms, outlasts the refresh token as well, so the call fails and
        // the client is left logged out.
        Backend.advanceClock(31L * 24 * 60 * 60 * 1000)
        assertEquals("TOKEN_EXPIRED", auth.getCurrentUserProfile().errorCode())
        assertFalse(auth.isLoggedIn())
    }

    @Test
    fun profileEditsShowInTheProfileUntilTheAccountIsDeleted() = runBlocking {
        session.signIn()
        auth.changeNickname("小明").getOrThrow()
        auth.changeBirthday("2000-02-29").getOrThrow()
        val avatar = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        auth.changeAvatar(avatar).getOrThrow()
        val profile = auth.getCurrentUserProfile().getOrThrow()
        assertEquals("小明" to "2000-02-29", profile.nickname to profile.birthday)
        assertTrue(profile.avatarUrl.startsWith(Backend.baseUrl))

        auth.deleteUser().getOrThrow()
        // After deletion the stored token no longer works, and the profile call fails with
        // TOKEN_EXPIRED.
        assertEquals("TOKEN_EXPIRED", auth.getCurrentUserProfile().errorCode())
    }

    @Test
    fun changesThePasswordAfterProvingIdentityWithACode() = runBlocking {
        val phone = session.signIn()
        auth.sendVerificationCode(phone, "phone", "identity").getOrThrow()
        val code = Backend.lastCode(phone)!!
        // The identity code is verified first and the same code is then passed to changePassword.
        auth.verifyIdentityCode(code).getOrThrow()
        auth.changePassword("new123", code).getOrThrow()
        // Logging out first proves the new password works for a fresh login.
        auth.logout()
        auth.loginWithPassword(phone, "phone", "new123").getOrThrow()
        assertTrue(auth.isLoggedIn())
    }
}
