/*
 * Request body for setting a new password with a verification code.
 */
package com.velsano.toothbrush.data.network

data class ResetPasswordRequest(
    val key: String,
    val type: String,
    val newPassword: String,
    val code: String
)
