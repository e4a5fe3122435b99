/*
 * Detaches one lifecycle observer when the owning effect is disposed, so the observer gets no
 * further lifecycle events once the screen leaves composition.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 页面离开组合时，移除注册在 [lifecycleOwner] 上的生命周期观察者。
 */
class DisposableLifecycleObserverRegistration(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
