/*
 * Holds one sub-user record, with zero or empty defaults for each field.
 */
package com.velsano.toothbrush.data.network

data class SubUser(
    val id: Int = 0,
    val nickname: String = "",
    val createdAt: String = "",
    val updatedAt: String = ""
)
