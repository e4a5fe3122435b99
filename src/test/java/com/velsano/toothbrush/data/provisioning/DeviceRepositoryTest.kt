package com.velsano.toothbrush.data.provisioning

import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.data.network.errorCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class DeviceRepositoryTest {
    private val session = BackendSession()
    private val devices = DeviceRepository(ApiClient.deviceApi)

    /** What provisioning does once the brush is on Wi-Fi: it reaches the cloud, the app binds it. */
    private fun bindNewBrush(): String = runBlocking {
        val did = "TB${System.nanoTime()}"
        // Connecting the did before binding is what makes the listed device report isOnline true.
        Backend.connectDevice(did, "T1")
        // An empty display name is sent, so the rename below sets the first real name.
        assertTrue(ApiClient.deviceApi.addDevice(AddDeviceRequest("", did, "CN", "Asia/Shanghai")).isSuccess)
        did
    }

    @Test
    fun boundBrushIsListedRenamedAndDeleted() = runBlocking {
        session.signIn()
        val did = bindNewBrush()
        val listed = devices.getDevices(type = 2).getOrThrow().devices.single()
        assertEquals(did to true, listed.did to listed.isOnline)
        devices.updateDeviceDisplayName(did, "浴室牙刷").getOrThrow()
        assertEquals("浴室牙刷", devices.getDevices().getOrThrow().devices.single().displayName)
        assertEquals(true, devices.getDeviceInfo(did, "device").getOrThrow()["isOnline"])
        // An unknown did yields code 404.
        assertEquals("404", devices.getDeviceInfo("unknown").errorCode())
        devices.deleteDevice(did).getOrThrow()
        assertTrue(devices.getDevices().getOrThrow().devices.isEmpty())
    }

    @Test
    fun shareInvitationReachesTheInviteeWhoGetsTheBrush() = runBlocking {
        // The friend's account is signed in first, then a second signIn makes the session act as
        // the owner who binds and shares.
        val friend = session.signIn()
        session.signIn()
        val did = bindNewBrush()
        // A freshly generated phone has no account, so the share fails with 404.
        assertEquals("404", devices.createDeviceShare(did, session.newPhone(), "phone").errorCode())
        devices.createDeviceShare(did, friend, "phone").getOrThrow()
        assertEquals(1, (devices.getDeviceShareInvitations(did).getOrThrow()["invitations"] as List<*>).size)

        // Switching the session to the friend; invitations reach them as notifications of type 3,
        // which carry invitationId.
        session.signIn(friend)
        val invitationId = session.auth.getUserNotifications(type = 3).getOrThrow().notifications.single().invitationId!!
        devices.acceptDeviceShareInvitation(invitationId).getOrThrow()
        assertEquals(did, devices.getSharedDevices().getOrThrow().devices.single().did)
    }

    @Test
    fun brushingFillsReportsAndGoalsAndFirmwareUpgrades() = runBlocking {
        session.signIn()
        val did = bindNewBrush()
        val today = Backend.today()
        // A 125-second morning brushing and a 40-second evening one on the same day give
        // morningResult 1 and eveningResult 2 in that day's single record.
        Backend.brush(did, today.atTime(7, 30), 125)
        Backend.brush(did, today.atTime(21, 0), 40)
        val report = devices.getToothbrushReports(did, "$today", "$today").getOrThrow().records.single()
        assertEquals(1 to 2, report.morningResult to report.eveningResult)

        devices.createToothbrushTask(did, 3, "贴纸").getOrThrow()
        // A second task while one is current is refused with 409.
        assertEquals("409", devices.createToothbrushTask(did, 7, "玩具").errorCode())
        Backend.brush(did, today.atTime(21, 5), 130)
        val task = devices.getCurrentToothbrushTask(did).getOrThrow()["task"] as Map<*, *>
        // A 130-second evening brushing counts one completed day; the value comes back as a JSON
        // number, hence 1.0.
        assertEquals(1.0, task["completedDays"])

        // The bound brush is offered 1.1.0; 5 seconds after starting the upgrade the progress
        // reads 100 and no further upgrade is offered.
        assertEquals("1.1.0", devices.checkFirmwareUpgrade(did).getOrThrow()!!.firmwareVersion)
        val upgrade = devices.startFirmwareUpgrade(did).getOrThrow()
        Backend.advanceClock(5_000)
        assertEquals(100, devices.getUpgradeProgress(did, upgrade.upgradeID).getOrThrow().progress)
        assertEquals(null, devices.checkFirmwareUpgrade(did).getOrThrow())
    }
}
