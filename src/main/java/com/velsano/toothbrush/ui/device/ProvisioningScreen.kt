/*
 * Names the four screens the provisioning flow can be on.
 */
package com.velsano.toothbrush.ui.device

enum class ProvisioningScreen {
    ROUTER_FORM,
    ROUTER_WARNING,
    HOTSPOT,
    CONNECTING,
}
