/*
 * Turns Facebook SDK failures into user-facing exceptions. normalizeFacebookSignInThrowable runs
 * each SDK message through mapFacebookErrorMessage and makes a FacebookLoginCancelledException
 * whenever the mapped text is the cancellation text. shouldShowFacebookLoginFailure then filters
 * that exception out, so a cancelled login is never shown as an error. Any throwable that is not a
 * FacebookException passes through unchanged.
 */
package com.velsano.toothbrush.ui.login

import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookException

/**
 * The cancel branch of mapFacebookErrorMessage returns a literal with this same text, and
 * normalizeFacebookSignInThrowable's equality check depends on the two matching.
 */
private const val FACEBOOK_LOGIN_CANCELLED_MESSAGE = "你已取消 Facebook 登录"

fun shouldShowFacebookLoginFailure(throwable: Throwable): Boolean {
    return throwable !is FacebookLoginCancelledException
}

fun normalizeFacebookSignInThrowable(throwable: Throwable): Throwable {
    return when (throwable) {
        is FacebookLoginCancelledException -> throwable
        is FacebookAuthorizationException -> {
            val mapped = mapFacebookErrorMessage(throwable.message)
            // A cancellation reported through an error message gets the same exception type as the
            // dialog's onCancel, so both are hidden in the same way.
            if (mapped == FACEBOOK_LOGIN_CANCELLED_MESSAGE) {
                FacebookLoginCancelledException()
            } else {
                IllegalStateException(mapped ?: "Facebook 登录授权失败，请稍后重试")
            }
        }
        is com.facebook.FacebookException -> {
            val mapped = mapFacebookErrorMessage(throwable.message)
            if (mapped == FACEBOOK_LOGIN_CANCELLED_MESSAGE) {
                FacebookLoginCancelledException()
            } else {
                IllegalStateException(mapped ?: "Facebook 登录暂时不可用，请稍后重试")
            }
        }
        else -> throwable
    }
}

/**
 * Returns null for blank input or unrecognised text, so callers fall back to their own generic
 * message.
 */
fun mapFacebookErrorMessage(rawMessage: String?): String? {
    val message = rawMessage?.trim().orEmpty()
    if (message.isBlank()) return null
    val normalized = message.lowercase()
    // Order matters: "Network request cancelled" lowercases to text containing both "cancel" and
    // "network", and maps to the cancellation text because that branch is checked first.
    return when {
        "cancel" in normalized -> "你已取消 Facebook 登录"
        "network" in normalized -> "Facebook 网络连接失败，请检查网络后重试"
        "configuration" in normalized || "app id" in normalized ->
            "Facebook 登录配置无效，请检查 App ID、Client Token 和签名配置"
        else -> null
    }
}
