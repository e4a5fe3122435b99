package com.velsano.toothbrush.ui.device

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity bound reference, usable as a () -> Unit callback that calls togglePasswordVisibility
 * on its receiver.
 */
private class TogglePasswordVisibilityRef(
    receiver: AddDeviceProvisionViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    AddDeviceProvisionViewModel::class.java,
    "togglePasswordVisibility",
    "togglePasswordVisibility()V",
    0
), () -> Unit {
    override fun invoke() {
        (this.receiver as AddDeviceProvisionViewModel).togglePasswordVisibility()
    }
}
