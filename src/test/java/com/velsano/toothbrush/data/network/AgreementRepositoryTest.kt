package com.velsano.toothbrush.data.network

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgreementRepositoryTest {
    private val session = BackendSession()
    private val agreements = AgreementRepository(ApiClient.agreementApi)

    @Test
    fun documentsComeAsHtmlOrAsAnAddress() = runBlocking {
        assertTrue(agreements.getAgreementH5(AgreementH5Type.PRIVACY_POLICY, "CN").getOrThrow().html!!.contains("隐私政策"))
        val url = agreements.getAgreementH5(AgreementH5Type.DEVICE_EULA, "US").getOrThrow().url!!
        assertTrue(url.startsWith("http://127.0.0.1:"))
    }

    @Test
    fun consentIsRevokedAndGivenAgain() = runBlocking {
        // Before any sign-in the consent check fails with code 401.
        assertEquals("401", agreements.checkAgreementConsent().errorCode())
        session.signIn()
        assertFalse(agreements.requiresLatestAgreementConsent())
        agreements.revokeAgreementAuthorization().getOrThrow()
        assertTrue(agreements.requiresLatestAgreementConsent())
        agreements.consentAgreementAuthorization().getOrThrow()
        assertFalse(agreements.requiresLatestAgreementConsent())
    }
}
