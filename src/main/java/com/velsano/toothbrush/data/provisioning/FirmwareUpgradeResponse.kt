/*
 * Carries the identifier of a firmware upgrade as text, empty when unset.
 */
package com.velsano.toothbrush.data.provisioning

data class FirmwareUpgradeResponse(
    val upgradeID: String = "",
)
