/*
 * Bound zero-argument reference that lets the view model's returnToRouterForm be passed as a () ->
 * Any? callback.
 */
package com.velsano.toothbrush.ui.device

import kotlin.jvm.internal.FunctionReferenceImpl

private class ReturnToRouterFormRef(
    receiver: AddDeviceProvisionViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    AddDeviceProvisionViewModel::class.java,
    "returnToRouterForm",
    "returnToRouterForm()V",
    0
), () -> Any? {
    /**
     * Calls through the captured receiver.
     */
    override fun invoke() {
        (this.receiver as AddDeviceProvisionViewModel).returnToRouterForm()
    }
}
