/*
 * Wraps a nullable list of SubUser records that defaults to empty.
 */
package com.velsano.toothbrush.data.network

data class SubUserListResponse(
    val subUsers: List<SubUser>? = emptyList()
)
