/*
 * When the effect is disposed, clears the shared ApiClient session-expired handler by setting it
 * to null.
 */
package com.velsano.toothbrush.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.velsano.toothbrush.data.network.ApiClient

// 会话失效监听清理：效果销毁时移除处理器。
internal class SessionExpiredHandlerDisposable : DisposableEffectResult {
    override fun dispose() {
        ApiClient.setSessionExpiredHandler(null)
    }
}
