/*
 * Bound reference with arity 1 and a String-taking signature, forwarding each value it receives to
 * updateRouterPassword on the view model.
 */
package com.velsano.toothbrush.ui.device

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateRouterPasswordRef(
    receiver: AddDeviceProvisionViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    AddDeviceProvisionViewModel::class.java,
    "updateRouterPassword",
    "updateRouterPassword(Ljava/lang/String;)V",
    0
), (String) -> Any? {
    override fun invoke(p1: String) {
        (this.receiver as AddDeviceProvisionViewModel).updateRouterPassword(p1)
    }
}
