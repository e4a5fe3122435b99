/*
 * Maps Google sign-in failures to user-facing Chinese messages and to a cancellation marker.
 * normalizeGoogleSignInThrowable first checks the exception type. For a generic credential
 * exception it matches the message text through mapGoogleCredentialErrorMessage. If that match
 * returns the shared cancellation message, the result becomes GoogleLoginCancelledException, which
 * shouldShowGoogleLoginFailure filters out so callers can stay silent. The Play services mapper
 * stands apart and returns null for codes it does not list, leaving the fallback text to the
 * caller.
 */
package com.velsano.toothbrush.ui.login

import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.gms.common.ConnectionResult
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

/**
 * Returned by the text matcher for generic cancellations and compared by equality in
 * normalizeGoogleSignInThrowable, so both places must keep using this one constant.
 */
private const val GOOGLE_LOGIN_CANCELLED_MESSAGE = "你已取消 Google 登录"

/**
 * SERVICE_INVALID and SERVICE_MISSING share one message; any other code, SUCCESS included, yields
 * null.
 */
fun mapGooglePlayServicesAvailabilityMessage(statusCode: Int): String? {
    return when (statusCode) {
        ConnectionResult.SERVICE_INVALID,
        ConnectionResult.SERVICE_MISSING -> {
            "当前设备未安装或不支持 Google Play 服务，暂时无法使用 Google 登录"
        }

        ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> {
            "Google Play 服务版本过低，请先更新 Google Play 服务后再尝试 Google 登录"
        }

        ConnectionResult.SERVICE_DISABLED -> {
            "Google Play 服务已被停用，请先启用后再尝试 Google 登录"
        }

        else -> null
    }
}

/**
 * False only for the cancellation marker, so a user backing out is not reported as a failure.
 */
fun shouldShowGoogleLoginFailure(throwable: Throwable): Boolean {
    return throwable !is GoogleLoginCancelledException
}

/**
 * GetCredentialCancellationException and NoCredentialException are subclasses of
 * GetCredentialException, so their branches must stay above the generic one or they would fall
 * into text matching; unrelated throwables pass through unchanged.
 */
fun normalizeGoogleSignInThrowable(throwable: Throwable): Throwable {
    return when (throwable) {
        is GetCredentialCancellationException -> GoogleLoginCancelledException()
        is GoogleIdTokenParsingException -> IllegalStateException(
            "Google 登录返回了无法解析的凭据，请确认 googleid 依赖版本后重试"
        )

        is NoCredentialException -> IllegalStateException(
            "当前设备没有可用的 Google 账号，请先添加账号后重试"
        )

        is GetCredentialException -> {
            val mappedMessage = mapGoogleCredentialErrorMessage(throwable.message)
            // For example, the raw message "Activity is cancelled by the user." matches only the
            // bare "cancel" check, so the result becomes the cancellation marker rather than a
            // visible error.
            if (mappedMessage == GOOGLE_LOGIN_CANCELLED_MESSAGE) {
                GoogleLoginCancelledException()
            } else {
                IllegalStateException(
                    mappedMessage
                        ?: "Google 登录已取消或暂时不可用，请稍后重试"
                )
            }
        }

        else -> throwable
    }
}

/**
 * Matching is a case-insensitive substring search on the trimmed text, and null, empty or
 * whitespace-only input yields null. Branches run top to bottom, so the "user cancelled during add
 * account flow" case must stay above the bare "cancel" check that would otherwise catch it.
 */
fun mapGoogleCredentialErrorMessage(rawMessage: String?): String? {
    val message = rawMessage?.trim().orEmpty()
    if (message.isBlank()) return null

    val lower = message.lowercase()
    return when {
        "account reauth failed" in lower -> {
            "Google 账号需要重新验证，请在系统设置或 Play 商店中重新登录该账号后重试"
        }

        "user cancelled during add account flow" in lower -> {
            "你已取消添加或切换 Google 账号，请重新选择账号后再试"
        }

        "no credentials available" in lower -> {
            "当前设备没有可用的 Google 账号，请先添加账号后重试"
        }

        "no provider dependencies found" in lower -> {
            "当前设备的 Google 登录组件不可用，请先更新 Google Play 服务后重试"
        }

        "cancel" in lower -> {
            GOOGLE_LOGIN_CANCELLED_MESSAGE
        }

        else -> null
    }
}
