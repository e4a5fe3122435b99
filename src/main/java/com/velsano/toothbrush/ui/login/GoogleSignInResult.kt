package com.velsano.toothbrush.ui.login

/** Result of a Google sign-in attempt. */
sealed interface GoogleSignInResult {
    /** The caller must bind a real email address before we enter the account. */
    data class NeedsEmailBinding(val profile: GoogleLoginProfile) : GoogleSignInResult

    /**
     * No email binding is required before entering the account.
     */
    data class LoggedIn(val profile: GoogleLoginProfile) : GoogleSignInResult
}
