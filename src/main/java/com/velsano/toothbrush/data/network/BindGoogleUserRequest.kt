/*
 * Immutable data class bundling the key, type, code and idToken strings into one value.
 */
package com.velsano.toothbrush.data.network

data class BindGoogleUserRequest(val key: String, val type: String, val code: String, val idToken: String)
