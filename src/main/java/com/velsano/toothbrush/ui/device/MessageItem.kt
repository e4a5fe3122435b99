/*
 * One message; type, status and invitationId are optional and default to null when omitted.
 */
package com.velsano.toothbrush.ui.device

data class MessageItem(
    val id: String,
    val title: String,
    val content: String,
    val date: String,
    val isRead: Boolean,
    val type: Int? = null,
    val status: Int? = null,
    val invitationId: String? = null
)
