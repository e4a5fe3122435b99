/*
 * Checks a password's length and how many character classes it mixes.
 */
package com.velsano.toothbrush.data.network

object PasswordValidator {
    /**
     * 长度 6..12，且字母、数字、其他字符中至少包含两类。
     */
    fun isValid(password: String): Boolean {
        if (password.length !in 6..12) return false
        val hasLetter = password.any { it.isLetter() }
        val hasDigit = password.any { it.isDigit() }
        val hasOther = password.any { !it.isLetterOrDigit() }
        // Two of three classes suffice, so "abc123" passes but "abcdef" fails.
        var count = 0
        if (hasLetter) count++
        if (hasDigit) count++
        if (hasOther) count++
        return count >= 2
    }
}
