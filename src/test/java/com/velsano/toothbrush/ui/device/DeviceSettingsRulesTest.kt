/*
 * Checks the top-level rules of the device settings view model by calling them directly on
 * hand-built values: reward normalisation, the firmware upgrade test on a nullable response,
 * parsing goal task maps into snapshots and applying them to DeviceSettingsUiState, report date
 * ranges, and month filtering with default date choice. No network call or view model is involved,
 * so each assertion shows one input traced to one output.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.data.provisioning.FirmwareCheckResponse
import com.velsano.toothbrush.data.provisioning.ToothbrushReportItem
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pure goal, report and firmware rules DeviceSettingsViewModel applies. */
@RunWith(RobolectricTestRunner::class)
class DeviceSettingsRulesTest {

    @Test
    fun goalRewardKeepsLettersDigitsAndSpacesUpTo40CodePoints() {
        // The emoji, hyphen, "!" and tab are removed outright, not replaced, so each gap keeps
        // exactly the one space that was already in the input.
        assertEquals("吃 icecream 2", normalizeGoalReward("吃🍦 ice-cream!\t 2"))
        // a supplementary-plane letter counts once, so 40 of them are kept whole
        val wide = "\uD840\uDC00"
        // 45 code points are cut to 40, which is 80 chars of String length because each code point
        // here is a surrogate pair.
        assertEquals(wide.repeat(40), normalizeGoalReward(wide.repeat(45)))
        // For Basic Multilingual Plane letters, code points and chars coincide, so 60 is cut to a
        // length of 40.
        assertEquals(40, normalizeGoalReward("a".repeat(60)).length)
    }

    @Test
    fun firmwareUpgradeIsAFirmwareIdOrAVersionThatDiffers() {
        // A non-null firmwareID means an upgrade even when the two version strings are equal.
        assertTrue(FirmwareCheckResponse(firmwareID = 7).hasFirmwareUpgrade("1.2", "1.2"))
        // Surrounding spaces and a leading "v" are ignored, so " v1.2 " matches "1.2" and no
        // upgrade is reported.
        assertFalse(null.hasFirmwareUpgrade(" v1.2 ", "1.2"))
        assertTrue(null.hasFirmwareUpgrade("1.0.5.8", "V1.0.6.2"))
        // no ordering: an older "latest" still counts as different
        assertTrue(FirmwareCheckResponse().hasFirmwareUpgrade("2.0", "1.9"))
        // A blank current version never yields an upgrade, even though it differs from "1.9".
        assertFalse(FirmwareCheckResponse().hasFirmwareUpgrade("", "1.9"))
    }

    @Test
    fun taskStatusCodesAndTextsMapToGoalStatus() {
        // "days" is always present, so each map counts as a task; the extra pairs add status or
        // completedDays, and a null snapshot gives a null status.
        fun status(vararg pairs: Pair<String, Any?>) = mapOf("days" to 7, *pairs).toGoalTaskSnapshotOrNull()?.status
        assertEquals(GoalStatus.ACTIVE, status("status" to 0))
        // Codes 1 and 2 map to FAILED, 3 and 4 to COMPLETED, and 0 as well as the unknown 9 fall
        // back to ACTIVE.
        assertEquals(GoalStatus.FAILED, status("status" to 1))
        assertEquals(GoalStatus.FAILED, status("status" to 2))
        assertEquals(GoalStatus.COMPLETED, status("status" to 3))
        assertEquals(GoalStatus.COMPLETED, status("status" to 4))
        assertEquals(GoalStatus.ACTIVE, status("status" to 9))
        // A text status is accepted too; "expired" reads as failed.
        assertEquals(GoalStatus.FAILED, status("status" to "expired"))
        // Without a status, 7 completed of 7 days counts as completed, while 6 of 7 stays active.
        assertEquals(GoalStatus.COMPLETED, status("completedDays" to 7))
        assertEquals(GoalStatus.ACTIVE, status("completedDays" to 6))
        // a nested task map is read, a map with neither days nor day results is no task
        assertEquals(14, mapOf("task" to mapOf("days" to 14, "reward" to "乐高")).toGoalTaskSnapshotOrNull()?.totalDays)
        assertNull(mapOf("reward" to "乐高").toGoalTaskSnapshotOrNull())
    }

    @Test
    fun dayResultsAreClampedPaddedAndMarkTheFailedDay() {
        // The raw results 1, "1", 5 and -1 become 1, 1, 2 and 0: text is parsed and values are
        // clamped into 0..2.
        val task = mapOf("days" to 7, "status" to 1, "dayResults" to listOf(1, "1", 5, -1))
            .toGoalTaskSnapshotOrNull()!!
        assertEquals(listOf(1, 1, 2, 0), task.dayResults)
        // Only the two entries equal to 1 count as completed; the clamped 2 does not.
        assertEquals(2, task.completedDays)
        // The calendar is padded to totalDays (7) with true for each 1 entry, the first 2 sits at
        // index 2 as the failed day, and the FAILED status gives the FAIL overlay.
        val state = DeviceSettingsUiState().applyGoalTaskSnapshot(task)
        assertEquals(listOf(true, true, false, false, false, false, false), state.goalCalendarChecks)
        assertEquals(2, state.goalFailedDayIndex)
        assertEquals(GoalOverlayState.FAIL, state.goalOverlayState)

        // failed without a failed day: the first unfinished day, clamped to the last cell
        val noDays = GoalTaskSnapshot("t", "r", totalDays = 7, completedDays = 7, status = GoalStatus.FAILED, date = "")
        // With 7 of 7 days completed, the first unfinished day would be index 7, which is clamped
        // to the last cell, 6.
        assertEquals(6, DeviceSettingsUiState().applyGoalTaskSnapshot(noDays).goalFailedDayIndex)
        // Completed with 3 days and no day results: the first three cells are checked, history
        // becomes the primary action, and no failed day is marked.
        val done = DeviceSettingsUiState().applyGoalTaskSnapshot(noDays.copy(status = GoalStatus.COMPLETED, completedDays = 3))
        assertEquals(listOf(true, true, true, false, false, false, false), done.goalCalendarChecks)
        assertEquals(GoalBottomActionMode.HISTORY_PRIMARY, done.goalBottomActionMode)
        assertEquals(GoalOverlayState.SUCCESS, done.goalOverlayState)
        assertNull(done.goalFailedDayIndex)
    }

    @Test
    fun reportRangeIsTheWeekOfTheSelectionOrTheSelectedMonth() {
        // For WEEK the selected date wins over the month label; 2024-05-15 falls in the
        // Monday-to-Sunday week from 13 to 19 May.
        val week = ReportPeriod.WEEK.toQueryTimeRange("2024年5月", "2024-05-15")
        assertEquals("2024-05-13" to "2024-05-19", week.startDateText to week.endDateText)
        // For MONTH the label alone sets the range, and leap-year February ends on the 29th.
        val leap = ReportPeriod.MONTH.toQueryTimeRange("2024年2月", null)
        assertEquals("2024-02-01" to "2024-02-29", leap.startDateText to leap.endDateText)
        // A label that does not parse falls back to the first day of the current month.
        val fallback = ReportPeriod.MONTH.toQueryTimeRange("no month", null)
        assertEquals(LocalDate.now().withDayOfMonth(1), fallback.startDate)
    }

    @Test
    fun monthFilterAndDefaultReportDate() {
        val records = listOf("2024-04-30", "2024-05-02", "2024-05-20", "bad").map { ToothbrushReportItem(date = it) }
        // A parsable label keeps only that month's records; "bad" is dropped because its date
        // cannot be read.
        assertEquals(listOf("2024-05-02", "2024-05-20"), records.filterByMonthLabel("2024年5月").map { it.date })
        // A label that does not parse filters nothing, so every record, "bad" included, comes back
        // unchanged.
        assertEquals(records, records.filterByMonthLabel("May"))

        val may = records.filterByMonthLabel("2024年5月")
        // A preferred date that is present is kept; a missing one such as 2024-05-09 yields
        // another record's date, here 2024-05-20.
        assertEquals("2024-05-02", selectDefaultReportDate(may, "2024-05-02"))
        assertEquals("2024-05-20", selectDefaultReportDate(may, "2024-05-09"))
        val today = LocalDate.now().toString()
        assertEquals(today, selectDefaultReportDate(may + ToothbrushReportItem(date = today), null))
        // An empty list gives null whatever date is preferred.
        assertNull(selectDefaultReportDate(emptyList(), "2024-05-02"))
    }
}
