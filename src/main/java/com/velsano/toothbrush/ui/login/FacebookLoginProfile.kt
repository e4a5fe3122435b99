/*
 * Holds email, display name, access token and user id as plain strings.
 */
package com.velsano.toothbrush.ui.login

data class FacebookLoginProfile(
    val email: String,
    val displayName: String,
    val accessToken: String,
    val userId: String,
)
