/*
 * Holds one required gender string in an immutable data class value.
 */
package com.velsano.toothbrush.data.network

data class ChangeSubUserGenderRequest(
    val gender: String
)
