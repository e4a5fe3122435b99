/*
 * The two ordered steps of a password reset: verify the email, then set a new password.
 */
package com.velsano.toothbrush.ui.login

enum class ResetPasswordStep {
    VERIFY_EMAIL,
    SET_NEW_PASSWORD,
}
