/*
 * Wraps a single non-null birthday string as one immutable data class value.
 */
package com.velsano.toothbrush.data.network

data class ChangeBirthdayRequest(val birthday: String)
