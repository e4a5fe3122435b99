/*
 * Deletes one notification by id through AuthRepository, returning the repository's Result to the
 * caller unchanged.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.data.network.AuthRepository

private suspend fun resolveDeleteRequest(
    repository: AuthRepository,
    notificationId: Long
): Result<Unit> = repository.deleteUserNotification(notificationId)
