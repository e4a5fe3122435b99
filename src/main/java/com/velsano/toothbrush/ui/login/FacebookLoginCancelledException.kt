/*
 * An IllegalStateException whose message defaults to a fixed cancellation notice.
 */
package com.velsano.toothbrush.ui.login

class FacebookLoginCancelledException(
    message: String = "你已取消 Facebook 登录",
) : IllegalStateException(message)
