/*
 * Clears the Google sign-in manager's credential state, suspending until that call returns.
 */
package com.velsano.toothbrush.navigation

import com.velsano.toothbrush.ui.login.GoogleSignInManager

// 处理退出登录：清除 Google 凭证状态。
internal suspend fun handleLogout(googleSignInManager: GoogleSignInManager) {
    googleSignInManager.clearCredentialState()
}
