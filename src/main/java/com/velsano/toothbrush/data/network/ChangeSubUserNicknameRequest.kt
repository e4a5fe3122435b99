/*
 * Carries a single non-null nickname string, and copy() replaces it to build variants.
 */
package com.velsano.toothbrush.data.network

data class ChangeSubUserNicknameRequest(
    val nickname: String
)
