/*
 * Wraps one non-null gender string, so equality compares only that string.
 */
package com.velsano.toothbrush.data.network

data class ChangeGenderRequest(val gender: String)
