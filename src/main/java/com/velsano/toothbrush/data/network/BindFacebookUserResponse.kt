/*
 * Result of a Facebook bind call. The id stays null when the server omits it.
 */
package com.velsano.toothbrush.data.network

data class BindFacebookUserResponse(
    val id: Int? = null
)
