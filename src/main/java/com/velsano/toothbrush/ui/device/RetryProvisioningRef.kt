/*
 * Bound zero-argument reference that lets the view model's retryProvisioning be passed as a () ->
 * Any? callback.
 */
package com.velsano.toothbrush.ui.device

import kotlin.jvm.internal.FunctionReferenceImpl

private class RetryProvisioningRef(
    receiver: AddDeviceProvisionViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    AddDeviceProvisionViewModel::class.java,
    "retryProvisioning",
    "retryProvisioning()V",
    0
), () -> Any? {
    /**
     * Calls through the captured receiver.
     */
    override fun invoke() {
        (this.receiver as AddDeviceProvisionViewModel).retryProvisioning()
    }
}
