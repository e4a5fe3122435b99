/*
 * Lists the third-party account providers, each with its displayed name.
 */
package com.velsano.toothbrush.ui.login

/**
 * 第三方账号绑定提供商
 */
enum class ThirdPartyBindProvider(val displayName: String) {
    GOOGLE("Google"),
    FACEBOOK("Facebook");
}
