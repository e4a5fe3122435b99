/*
 * Bound zero-argument reference that exposes connectDeviceHotspot on a view model as a () -> Any?
 * callback.
 */
package com.velsano.toothbrush.ui.device

import kotlin.jvm.internal.FunctionReferenceImpl

private class ConnectDeviceHotspotRef(
    receiver: AddDeviceProvisionViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    AddDeviceProvisionViewModel::class.java,
    "connectDeviceHotspot",
    "connectDeviceHotspot()V",
    0
), () -> Any? {
    /**
     * Casts the captured receiver back before calling.
     */
    override fun invoke() {
        (this.receiver as AddDeviceProvisionViewModel).connectDeviceHotspot()
    }
}
