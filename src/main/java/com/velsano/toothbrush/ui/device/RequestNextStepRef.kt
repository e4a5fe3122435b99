/*
 * Bound zero-argument reference that lets the view model's requestNextStep be passed as a () ->
 * Any? callback.
 */
package com.velsano.toothbrush.ui.device

import kotlin.jvm.internal.FunctionReferenceImpl

private class RequestNextStepRef(receiver: AddDeviceProvisionViewModel) : FunctionReferenceImpl(
    0,
    receiver,
    AddDeviceProvisionViewModel::class.java,
    "requestNextStep",
    "requestNextStep()V",
    0
), () -> Any? {
    /**
     * Calls through the captured receiver.
     */
    override fun invoke() {
        (this.receiver as AddDeviceProvisionViewModel).requestNextStep()
    }
}
