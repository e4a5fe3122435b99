/*
 * Wraps one nickname string, and data class equality and copy use only it.
 */
package com.velsano.toothbrush.data.network

data class ChangeNicknameRequest(val nickname: String)
