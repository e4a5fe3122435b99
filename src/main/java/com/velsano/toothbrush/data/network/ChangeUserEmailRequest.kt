/*
 * Pairs an email string with a code string, and both must be non-null.
 */
package com.velsano.toothbrush.data.network

data class ChangeUserEmailRequest(val email: String, val code: String)
