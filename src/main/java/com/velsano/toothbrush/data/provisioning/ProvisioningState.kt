/*
 * Immutable snapshot of provisioning progress, starting at IDLE with an empty DID and no error.
 */
package com.velsano.toothbrush.data.provisioning

data class ProvisioningState(
    val phase: ProvisioningPhase = ProvisioningPhase.IDLE,
    val deviceDid: String = "",
    val errorMessage: String? = null,
    val failedAtPhase: ProvisioningPhase? = null
)
