/*
 * Tests the device detail, brushing calendar and goal screens against a bound toothbrush on the
 * backend. Each test instance signs in, connects and binds a fresh device id, then opens it in
 * DeviceSettingsViewModel. Tests seed brushing sessions or change the device record on the
 * backend, render one screen or a small screen switcher, and wait for the view model's loads to
 * show up in the UI or its uiState. Goal tests read the backend's current task to check what the
 * UI sent. The last test calls the pure mapping functions for calendar cells and the avatar
 * directly.
 */
package com.velsano.toothbrush.ui.device

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.data.provisioning.AddDeviceRequest
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.data.provisioning.ToothbrushReportItem
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend
import stubs.backend.Devices
import stubs.backend.State

/** Device detail, brushing calendar and goals, signed in on the backend stand-in with a bound toothbrush. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp") // tall enough for the whole editor and the reward list
class DeviceGrowthScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Signs in before the device is bound in init, because the bind call needs a user.
     */
    private val session = BackendSession().also { it.signIn() }
    private val repository = DeviceRepository(ApiClient.deviceApi)
    /**
     * nanoTime keeps every test's device id new on the shared backend.
     */
    private val did = "TB" + System.nanoTime()
    private val viewModel = DeviceSettingsViewModel(repository)
    /**
     * The backend's own date, so seeded sessions fall on the day the backend treats as today.
     */
    private val today = Backend.today()

    /**
     * Runs after the fields above: the device is connected, so it reports online, and then bound
     * to the signed-in account.
     */
    init {
        Backend.connectDevice(did)
        runBlocking { ApiClient.deviceApi.addDevice(AddDeviceRequest("大宝", did, "CN", "Asia/Shanghai")) }
    }

    /**
     * Starts the view model's loads for this device; the screens read its results from uiState.
     */
    private fun open() = viewModel.loadDevice(PairedDevice(id = did, name = "大宝", type = "牙刷"))

    /**
     * Idles Compose before each check, for up to 10 s.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Waits for a node whose text matches exactly.
     */
    private fun waitForText(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    // A status reply still in flight from the screen's first loads can land after the refresh's;
    // the refresh is pressed again until the new status shows.
    private fun refreshUntilShown(text: String) {
        // At most 4 presses with 3 s waits each, then a last 10 s wait, so a stale reply that
        // overwrites one refresh only costs another press.
        repeat(4) {
            compose.onNodeWithContentDescription("刷新").performClick()
            if (runCatching { compose.waitUntil(3_000) { compose.waitForIdle(); compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() } }.isSuccess) return
        }
        waitForText(text)
    }

    /**
     * The backend reply holds the task under "task", which is null when no goal is running.
     */
    private fun currentTask(): Map<*, *>? = runBlocking { repository.getCurrentToothbrushTask(did).getOrThrow()["task"] as Map<*, *>? }

    @Test
    fun detailShowsStatusTodayAndAvatarRefreshesAndSendsAnOfflineBrushToHelp() {
        // One 130 s session at 07:30 today, which the detail shows as 2分10秒.
        Backend.brush(did, today.atTime(7, 30), 130)
        open()
        var settings = 0
        var offlineHelp = 0
        compose.setContent { DeviceDetailScreen(viewModel, onDetailSettingsClick = { settings++ }, onOfflineHelpClick = { offlineHelp++ }) }
        // The avatar's test tag carries its scene, and COMPLETED appears only once today's data
        // has loaded.
        waitFor { runCatching { compose.onNodeWithTag("deviceAvatar:COMPLETED").assertExists() }.isSuccess }
        listOf("100%", "在线", "2分10秒", "已刷完", "未开始").forEach { compose.onNodeWithText(it).assertExists() }

        // The backend's device record is changed under the same State lock the backend holds.
        synchronized(State) { Devices.all.getValue(did).battery = 35 }
        refreshUntilShown("35%")
        // While the device is online, the settings icon calls the callback once.
        compose.onNodeWithContentDescription("设置").performClick()
        assertEquals(1, settings)

        // Marking the device offline on the backend shows only after a refresh.
        synchronized(State) { Devices.all.getValue(did).online = false }
        refreshUntilShown("设备已离线，请重新连接")
        // The offline banner leads to the help callback.
        click("设备已离线，请重新连接")
        assertEquals(1, offlineHelp)
        compose.onNodeWithContentDescription("设置").performClick() // offline: no settings, a toast
        assertEquals(1, settings)
    }

    @Test
    fun calendarSwitchesToLastMonthShowsDailyResultsAndADaysSessions() {
        // Last month relative to the backend's today, so the seeded days are never in the future.
        val month = YearMonth.from(today).minusMonths(1)
        // Day 10 gets a morning and an evening session of 130 s and 125 s; day 11 gets a single 45
        // s morning session.
        Backend.brush(did, month.atDay(10).atTime(7, 30), 130)
        Backend.brush(did, month.atDay(10).atTime(20, 0), 125)
        Backend.brush(did, month.atDay(11).atTime(7, 30), 45)
        open()
        compose.setContent { DeviceCalendarScreen(viewModel) }
        // Switches the calendar to the month view before paging back.
        click("月报")
        compose.onNodeWithContentDescription("上个月").performClick()
        // Waits until both seeded days are loaded and the report has stopped loading.
        waitFor { viewModel.uiState.value.toothbrushReportRecords.size == 2 && !viewModel.uiState.value.isToothbrushReportLoading }
        // The label is the year, 年, the month number without padding, then 月.
        assertEquals("${month.year}年${month.monthValue}月", viewModel.uiState.value.selectedMonthLabel)
        // Day 10 has both sessions and counts as fully brushed; day 11 has only a short morning
        // session and counts as not brushed well.
        compose.onNodeWithTag("calendarDay:${month.atDay(10)}").assert(hasContentDescription("已刷完"))
        compose.onNodeWithTag("calendarDay:${month.atDay(11)}").assert(hasContentDescription("没刷好"))

        // Tapping a day lists that day's sessions.
        compose.onNodeWithTag("calendarDay:${month.atDay(10)}").performClick()
        waitForText("刷牙时长 2分10秒")
        // End times are start plus duration: 07:30 plus 130 s is 07:32:10, and 20:00 plus 125 s is
        // 20:02:05.
        compose.onNodeWithText("07:30-07:32:10").assertExists()
        compose.onNodeWithText("20:00-20:02:05").assertExists()
    }

    /** The goal screens joined as the device graph joins them. */
    @Composable
    private fun GoalScreens() {
        // remember keeps the current screen across recompositions but resets it when the
        // composable is keyed anew.
        var screen by remember { mutableStateOf("center") }
        when (screen) {
            "center" -> GoalCenterScreen(
                viewModel,
                onCreateGoalClick = { viewModel.resetGoalDraft(); screen = "editor" },
                onNavigateToHistory = { screen = "history" },
                onNavigateToRewardRecords = { screen = "rewards" },
            )
            "editor" -> GoalEditorScreen(viewModel, onChooseReward = { screen = "picker" }, onClose = { screen = "center" })
            "picker" -> GoalRewardPickerScreen(viewModel, onRewardSelected = { screen = "editor" })
            "history" -> GoalHistoryScreen(viewModel)
            "rewards" -> RewardRecordScreen(viewModel, onNavigateBack = { screen = "center" })
        }
    }

    /**
     * Creates a 14-day goal with a recommended reward through the UI, checks it on the backend,
     * then aborts it.
     */
    @Test
    fun goalIsCreatedWithDaysAndAPickedRewardThenAbortedIntoHistory() {
        open()
        compose.setContent { GoalScreens() }
        // The empty-state text shows no goal is running yet.
        waitForText("您还没有添加目标计划哦")
        click("添加目标")
        // Picking this template sets the goal's length to 14 days.
        click("挑战14天连续刷牙")
        click("推荐奖励")
        click("去动物园")
        // The picker returns to the editor with the chosen reward in its input.
        compose.onNodeWithTag("goalRewardInput").assert(hasText("去动物园"))
        click("开启目标")
        // Waits until the backend has the task and the view model has finished reloading.
        waitFor { currentTask() != null && !viewModel.uiState.value.isGoalLoading }
        // The task map holds numbers as Double, so 14 days is compared as 14.0.
        assertEquals(14.0, currentTask()!!["days"])
        assertEquals("去动物园", currentTask()!!["reward"])
        // Progress starts at 0 of 14 days.
        waitForText("0/14")

        // The second click confirms the dialog the first one opens.
        click("终止目标")
        click("终止")
        waitForText("您还没有添加目标计划哦")
        // An aborted goal is no longer the current task.
        assertNull(currentTask())
        click("历史目标")
        // The aborted goal appears in history as failed, under its template title.
        waitForText("失败")
        compose.onNodeWithText("挑战14天连续刷牙").assertExists()
    }

    @Test
    fun reachedGoalShowsSuccessAndItsRewardIsRedeemed() {
        // Two sessions today, enough to complete a one-day goal.
        Backend.brush(did, today.atTime(7, 30), 130)
        Backend.brush(did, today.atTime(20, 0), 125)
        open()
        // The goal is created before any UI exists; a blank title is accepted, and one day makes
        // today's sessions reach it.
        viewModel.createGoal(title = "", reward = "吃份小蛋糕", totalDays = 1)
        // Changing this key recreates GoalScreens, which sends it back to the center screen.
        var visit by mutableIntStateOf(0)
        compose.setContent { key(visit) { GoalScreens() } }
        waitForText("恭喜完成本次目标")
        // The first press opens the redeem prompt with the reward, and the second confirms it.
        click("去兑换")
        waitForText("获得 吃份小蛋糕")
        click("去兑换")
        waitForText("已兑换")
        // The backend now holds exactly one reward record, and it is redeemed.
        assertTrue(viewModel.uiState.value.rewardRecords.single().redeemed)

        // The device opened again: the claim was kept by the backend.
        open()
        // A fresh GoalScreens opens on the center screen, as a new visit would.
        visit++
        waitFor { !viewModel.uiState.value.isGoalLoading }
        // The success banner does not come back once the reward is claimed.
        assertTrue(compose.onAllNodes(hasText("恭喜完成本次目标")).fetchSemanticsNodes().isEmpty())
        // The claim is still listed as redeemed in the reward records.
        click("奖励记录")
        waitForText("已兑换")
    }

    @Test
    fun dayCellShowsTheBestSettledSessionOfTheDay() {
        // A fixed date, so the cell rules do not depend on the backend's today.
        val day = LocalDate.of(2024, 5, 10)
        // Builds a report for that day with a 07:30 morning session; a blank evening start leaves
        // the evening with zero duration.
        fun report(morning: Int, eveningStart: String = "", evening: Int = 0) =
            ToothbrushReportItem(date = day.toString(), morningResult = morning, morningStart = "07:30", morningBrushDuring = 60,
                eveningResult = evening, eveningStart = eveningStart, eveningBrushDuring = if (eveningStart.isBlank()) 0 else 60)
        val past = day.plusDays(1)
        // A day after today is FUTURE even when it has a report.
        assertEquals(CalendarMonthCellType.FUTURE, calendarCellType(day, report(1), today = day.minusDays(1)))
        // A past day with no report is IDLE.
        assertEquals(CalendarMonthCellType.IDLE, calendarCellType(day, null, past))
        // Result 1 in both sessions gives SUCCESS.
        assertEquals(CalendarMonthCellType.SUCCESS, calendarCellType(day, report(1, "20:00", 1), past))
        // A good morning with no evening session gives WARNING once the day is over.
        assertEquals(CalendarMonthCellType.WARNING, calendarCellType(day, report(1), past)) // evening missed
        assertEquals(CalendarMonthCellType.FAILURE, calendarCellType(day, report(3), past)) // under 30 s, evening missed
        // On the day itself, a failed morning still gives FAILURE although the evening is still
        // open.
        assertEquals(CalendarMonthCellType.FAILURE, calendarCellType(day, report(3), today = day)) // evening still open
        // The latest sample is the evening session, and its result 2 gives the WARNING scene.
        assertEquals(DeviceAvatarScene.WARNING, report(1, "20:00", 2).latestBrushSample().toAvatarScene())
        // latestBrushSample can be called on a null report, and its sample maps to NO_DATA.
        assertEquals(DeviceAvatarScene.NO_DATA, null.latestBrushSample().toAvatarScene())
    }
}
