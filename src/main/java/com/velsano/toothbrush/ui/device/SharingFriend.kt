/*
 * Describes one device-share invitation; only account is required, and accepted is true solely
 * when status is ACCEPTED.
 */
package com.velsano.toothbrush.ui.device

data class SharingFriend(
    val invitationId: String = "",
    val userId: String = "",
    val account: String,
    val status: DeviceShareInvitationStatus = DeviceShareInvitationStatus.PENDING,
    val sharedAtText: String = ""
) {
    val accepted: Boolean
        get() = status == DeviceShareInvitationStatus.ACCEPTED
}
