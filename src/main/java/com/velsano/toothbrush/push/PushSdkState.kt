/*
 * One-way process-wide flag; only markInitialized can set it, and nothing can clear it.
 */
package com.velsano.toothbrush.push

object PushSdkState {
    var isInitialized: Boolean = false
        private set

    fun markInitialized() {
        isInitialized = true
    }
}
