/*
 * Deletes all of the user's notifications through AuthRepository, returning its Result unchanged.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.data.network.AuthRepository

private suspend fun resolveDeleteAllRequest(
    repository: AuthRepository
): Result<Unit> = repository.deleteAllUserNotifications()
