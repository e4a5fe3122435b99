/*
 * Exposes the repository's logged-in check as a Boolean function, queried afresh on every invoke.
 */
package com.velsano.toothbrush.navigation

import com.velsano.toothbrush.data.network.AuthRepository

// 读取当前登录态。
internal class AuthLoggedInCheck(
    private val authRepository: AuthRepository,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return authRepository.isLoggedIn()
    }
}
