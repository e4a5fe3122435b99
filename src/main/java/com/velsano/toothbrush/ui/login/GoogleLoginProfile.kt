/*
 * Immutable holder for a Google login's email, display name, ID token and nonce, where equality
 * compares all four fields.
 */
package com.velsano.toothbrush.ui.login

data class GoogleLoginProfile(
    val email: String,
    val displayName: String,
    val idToken: String,
    val nonce: String
)
