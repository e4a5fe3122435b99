package com.velsano.toothbrush.ui.device

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity bound reference, usable as a () -> Any? callback (Function0 of the reference base class) that calls togglePasswordVisibility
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
), () -> Any? {
    override fun invoke() {
        (this.receiver as AddDeviceProvisionViewModel).togglePasswordVisibility()
    }
}
