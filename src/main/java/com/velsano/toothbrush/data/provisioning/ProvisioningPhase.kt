/*
 * Enumerates the provisioning stages from IDLE through POLLING_RESULT, plus the SUCCESS and FAILED
 * outcomes.
 */
package com.velsano.toothbrush.data.provisioning

enum class ProvisioningPhase {
    IDLE,
    CONNECTING_AP,
    KEY_EXCHANGE,
    SERVER_REGISTER,
    TRANSFERRING_CONFIG,
    POLLING_RESULT,
    SUCCESS,
    FAILED
}
