/*
 * Fetches one device share invitation by id as an untyped map of fields, returning the
 * repository's Result without parsing it.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.data.provisioning.DeviceRepository

private suspend fun resolveShareInvitationDetailRequest(
    repository: DeviceRepository,
    invitationId: String
): Result<Map<String, Any?>> = repository.getDeviceShareInvitation(invitationId)
