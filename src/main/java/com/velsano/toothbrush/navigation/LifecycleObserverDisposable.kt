/*
 * Returned from a DisposableEffect, it detaches the given observer from the owner's lifecycle when
 * the effect leaves composition or its keys change.
 */
package com.velsano.toothbrush.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// 生命周期观察者清理：效果销毁时移除观察者。
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
