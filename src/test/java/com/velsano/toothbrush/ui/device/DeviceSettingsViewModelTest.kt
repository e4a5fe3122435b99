/*
 * Drives DeviceSettingsViewModel directly, with no UI, against the Backend stubs. The init block
 * connects a did unique to the run, binds it as "大宝", loads it into the view model and runs the
 * main looper through settle until the detail and report loads finish. Tests call view model
 * methods, record brushing sessions with Backend.brush, and compare uiState with what the
 * repository reads back from the backend. Field initialisers run before init, so the session is
 * signed in and the view model built before the device exists.
 */
package com.velsano.toothbrush.ui.device

import android.os.Looper
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.data.provisioning.AddDeviceRequest
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/** DeviceSettingsViewModel against the backend stand-in, signed in with a bound toothbrush. */
@RunWith(RobolectricTestRunner::class)
class DeviceSettingsViewModelTest {
    private val session = BackendSession().also { it.signIn() }
    private val repository = DeviceRepository(ApiClient.deviceApi)
    /**
     * nanoTime makes the did unique, so this test's device and goals never mix with another run's.
     */
    private val did = "TB" + System.nanoTime()
    private val viewModel = DeviceSettingsViewModel(repository)
    private val state get() = viewModel.uiState.value

    init {
        Backend.connectDevice(did)
        runBlocking { ApiClient.deviceApi.addDevice(AddDeviceRequest("大宝", did, "CN", "Asia/Shanghai")) }
        // loadDevice comes after addDevice, so the view model's first requests find the device
        // already bound.
        viewModel.loadDevice(PairedDevice(id = did, name = "大宝", type = "牙刷"))
        settle { !state.isDetailStatusLoading && !state.isToothbrushReportLoading }
    }

    /** Runs the main looper until [done] holds: the view model's requests resume there. */
    private fun settle(done: () -> Boolean) {
        // A 10 second limit; the failure message carries the whole state to show what never
        // arrived.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out; state: $state" }
            // idle runs the pending main-looper tasks; the sleep gives network threads time to
            // post their results there.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun goalIsCreatedOnTheBackendThenAborted() {
        // The reward is stored as "乐高" with its spaces and "!" removed, and a new 7-day goal
        // starts with every cell unchecked.
        viewModel.createGoal(title = "", reward = " 乐高!! ", totalDays = 7)
        settle { state.historyGoals.isNotEmpty() && !state.isGoalLoading }
        assertEquals(GoalStatus.ACTIVE, state.goalStatus)
        assertEquals("乐高", state.goalReward)
        assertEquals(List(7) { false }, state.goalCalendarChecks)
        assertEquals("进行中", state.historyGoals.single().statusLabel)

        // Aborting clears the current goal to EMPTY, while its history entry turns to "失败".
        viewModel.abortCurrentGoal()
        settle { state.historyGoals.single().statusLabel == "失败" && !state.isGoalLoading }
        assertEquals(GoalStatus.EMPTY, state.goalStatus)
    }

    @Test
    fun oneDayGoalBrushedMorningAndEveningEarnsItsReward() {
        viewModel.createGoal(title = "", reward = "看动画片", totalDays = 1)
        settle { state.historyGoals.isNotEmpty() && !state.isGoalLoading && !state.isRewardRecordsLoading }
        val today = LocalDate.now(ZoneOffset.UTC) // the stand-in keeps its days in UTC
        // Two sessions on the same UTC day, morning and evening, complete the one-day goal.
        Backend.brush(did, today.atTime(7, 30), 130)
        Backend.brush(did, today.atTime(20, 0), 125)
        // force makes both reload even though they were loaded already, so the new sessions are
        // seen.
        viewModel.loadCurrentGoal(force = true)
        viewModel.loadRewardRecords(force = true)
        settle { !state.isGoalLoading && !state.isRewardRecordsLoading }
        assertEquals(GoalStatus.COMPLETED, state.goalStatus)
        assertEquals(GoalOverlayState.SUCCESS, state.goalOverlayState)
        // The task id is read back from the backend to build the expected record: an unredeemed
        // reward dated today.
        val taskId = (runBlocking { repository.getCurrentToothbrushTask(did).getOrThrow() }["task"] as Map<*, *>)["id"]
        assertEquals(listOf(RewardRecord("看动画片", today.toString(), redeemed = false, (taskId as Number).toLong())), state.rewardRecords)
    }

    @Test
    fun monthSelectionQueriesThatMonthsReports() {
        // One session in May and one in June; choosing May must return only 10 May and make it the
        // selected date.
        Backend.brush(did, LocalDateTime.of(2024, 5, 10, 8, 0), 120)
        Backend.brush(did, LocalDateTime.of(2024, 6, 1, 8, 0), 120)
        viewModel.setReportPeriod(ReportPeriod.MONTH)
        viewModel.setSelectedMonthLabel("2024年5月")
        settle { !state.isToothbrushReportLoading }
        assertEquals(listOf("2024-05-10"), state.toothbrushReportRecords.map { it.date })
        assertEquals("2024-05-10", state.selectedReportDate)
    }

    @Test
    fun settingIsKeptWhenSavedAndRolledBackWhenTheBackendRefuses() {
        viewModel.setVolumeLevel(VolumeLevel.HIGH)
        assertEquals(VolumeLevel.HIGH, state.volumeLevel) // shown before the backend answers
        settle { settingsOnBackend()["volumeLevel"] == 2.0 }
        assertEquals(VolumeLevel.HIGH, state.volumeLevel)

        // unbound from elsewhere: the backend refuses the next change, which rolls back to HIGH
        runBlocking { repository.deleteDevice(did).getOrThrow() }
        // The clean mode change is refused as well and reverts to MIXED_TEETH, the value it held
        // when the device loaded.
        viewModel.setCleanMode(CleanMode.PERMANENT_TEETH)
        viewModel.setVolumeLevel(VolumeLevel.MUTE)
        settle { state.actionErrorMessage != null }
        assertEquals("保存设备设置失败", state.actionErrorMessage)
        assertEquals(VolumeLevel.HIGH, state.volumeLevel)
        assertEquals(CleanMode.MIXED_TEETH, state.cleanMode)
    }

    @Suppress("UNCHECKED_CAST")
    private fun settingsOnBackend(): Map<String, Any?> = runBlocking {
        repository.getDeviceInfo(did).getOrThrow()["settings"] as Map<String, Any?>
    }
}
