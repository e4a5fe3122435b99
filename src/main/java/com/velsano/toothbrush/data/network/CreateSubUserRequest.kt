/*
 * Holds one required nickname string as an immutable data class value.
 */
package com.velsano.toothbrush.data.network

data class CreateSubUserRequest(
    val nickname: String
)
