/*
 * Request body for creating an account with a verification code.
 */
package com.velsano.toothbrush.data.network

data class RegisterRequest(
    val key: String,
    val type: String,
    val password: String,
    val code: String
)
