/*
 * Sealed Facebook sign-in result where both cases carry the profile, so callers can branch
 * exhaustively with when.
 */
package com.velsano.toothbrush.ui.login

sealed interface FacebookSignInResult {
    data class LoggedIn(val profile: FacebookLoginProfile) : FacebookSignInResult
    data class NeedsEmailBinding(val profile: FacebookLoginProfile) : FacebookSignInResult
}
