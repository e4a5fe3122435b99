/*
 * Pairs a phone string with a code string, and neither may be null.
 */
package com.velsano.toothbrush.data.network

data class ChangeUserPhoneRequest(val phone: String, val code: String)
