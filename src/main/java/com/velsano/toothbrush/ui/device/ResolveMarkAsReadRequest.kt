/*
 * Marks a single notification read by id through AuthRepository, returning the repository's Result
 * unchanged.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.data.network.AuthRepository

private suspend fun resolveMarkAsReadRequest(
    repository: AuthRepository,
    notificationId: Long
): Result<Unit> = repository.markUserNotificationRead(notificationId)
