/*
 * An IllegalStateException subtype marking a cancelled Google login, so callers can tell it apart
 * from other failures.
 */
package com.velsano.toothbrush.ui.login

class GoogleLoginCancelledException(
    message: String = "你已取消 Google 登录"
) : IllegalStateException(message)
