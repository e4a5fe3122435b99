package com.velsano.toothbrush.data.network

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val session = BackendSession()
    private val auth = session.auth

    @Test
    fun listsReadsAndDeletesMessages() = runBlocking {
        session.signIn()
        // A freshly signed-in account holds exactly one message, and it is unread.
        val welcome = auth.getUserNotifications().getOrThrow().notifications.single()
        assertFalse(welcome.isRead)
        auth.markUserNotificationRead(welcome.id.toLong()).getOrThrow()
        assertTrue(auth.getUserNotifications().getOrThrow().notifications.single().isRead)
        // An id one past the only message's id does not exist, so delete fails with
        // NOTIFICATION_NOT_FOUND.
        assertEquals("NOTIFICATION_NOT_FOUND", auth.deleteUserNotification(welcome.id.toLong() + 1).errorCode())
        auth.deleteAllUserNotifications().getOrThrow()
        assertEquals(0L, auth.getUserNotifications().getOrThrow().totalNum)
    }

    @Test
    fun messageSwitchesAreStoredForTheUser() = runBlocking {
        val notify = UserNotifyRepository(ApiClient.userNotifyApi)
        // Without a sign-in the settings call fails.
        assertTrue(notify.getNotifySettings().isFailure)
        session.signIn()
        // The values read back must equal what was written, in the same order: activity, system,
        // share.
        notify.updateNotifySettings(UserNotifySettings(enableActivity = true, enableSystem = false, enableShare = true)).getOrThrow()
        assertEquals(UserNotifySettings(true, false, true), notify.getNotifySettings().getOrThrow())
    }
}
