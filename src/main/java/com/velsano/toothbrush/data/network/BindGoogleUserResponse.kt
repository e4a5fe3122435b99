/*
 * Holds an optional integer id that defaults to null when no value is supplied.
 */
package com.velsano.toothbrush.data.network

data class BindGoogleUserResponse(
    val id: Int? = null
)
