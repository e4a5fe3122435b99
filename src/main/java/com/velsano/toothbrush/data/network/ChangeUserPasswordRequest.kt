/*
 * Pairs a newPassword string with a code string, and both are required.
 */
package com.velsano.toothbrush.data.network

data class ChangeUserPasswordRequest(val newPassword: String, val code: String)
