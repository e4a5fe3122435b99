/*
 * Body that createDeviceShare sends to create a device share invitation.
 */
package com.velsano.toothbrush.data.provisioning

data class DeviceShareInvitationCreateRequest(
    val did: String,
    val key: String,
)
