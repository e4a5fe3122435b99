/*
 * JSON body for bindFacebookUser. All four fields are non-null and required.
 */
package com.velsano.toothbrush.data.network

data class BindFacebookUserRequest(
    val key: String,
    val type: String,
    val code: String,
    val accessToken: String
)
