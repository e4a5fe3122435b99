/*
 * Queries consent to the latest agreement and mirrors the answer into the agreement_accepted
 * preference and the hasAcceptedAgreement state; on a refusal it also raises the consent dialog
 * and routes to privacy_policy. A failed result leaves both untouched, and after either result the
 * checking flag is cleared last.
 */
package com.velsano.toothbrush.navigation

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.velsano.toothbrush.data.network.AgreementRepository

// 拉取最新协议状态：如果用户未同意最新版本，弹窗并强制跳回协议页。
internal suspend fun checkLatestAgreementConsent(
    agreementRepository: AgreementRepository,
    authPrefs: SharedPreferences,
    navController: NavHostController,
    hasAcceptedAgreement: MutableState<Boolean>,
    showLatestAgreementConsentDialog: MutableState<Boolean>,
    isCheckingLatestAgreementConsent: MutableState<Boolean>,
) {
    agreementRepository.checkAgreementConsent().onSuccess { hasConsented ->
        if (!hasConsented) {
            authPrefs.edit().putBoolean("agreement_accepted", false).apply()
            hasAcceptedAgreement.value = false
            showLatestAgreementConsentDialog.value = true
            // Navigates only when not already on privacy_policy, so the page is not stacked twice.
            if (!navController.currentBackStackEntry?.destination?.route.isRoute("privacy_policy")) {
                navController.navigate("privacy_policy") {
                    launchSingleTop = true
                }
            }
        } else {
            authPrefs.edit().putBoolean("agreement_accepted", true).apply()
            hasAcceptedAgreement.value = true
        }
    }.onFailure {
        // 校验失败时保持当前协议状态不变。
    }
    isCheckingLatestAgreementConsent.value = false
}
