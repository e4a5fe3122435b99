/*
 * Marks every user notification as read through AuthRepository, returning its Result unchanged.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.data.network.AuthRepository

private suspend fun resolveMarkAllAsReadRequest(
    repository: AuthRepository
): Result<Unit> = repository.markAllUserNotificationsRead()
