// Stands for the calendar library io.github.taltevio.composecalendar (no registry serves it here):
// a small replacement written from the app's callers, the month calendar. Its default slots are
// the lambdas of CalendarDefaults.
package io.github.taltevio.composecalendar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.github.taltevio.composecalendar.day.CalendarDay
import io.github.taltevio.composecalendar.day.Day
import io.github.taltevio.composecalendar.day.DayState
import io.github.taltevio.composecalendar.header.MonthState
import io.github.taltevio.composecalendar.selection.DynamicSelectionState
import io.github.taltevio.composecalendar.selection.EmptySelectionState
import io.github.taltevio.composecalendar.selection.SelectionMode
import io.github.taltevio.composecalendar.selection.SelectionState
import io.github.taltevio.composecalendar.week.daysOfWeek
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale

/** The month shown and the selection of a month calendar. */
@Stable
class CalendarState<T : SelectionState>(val monthState: MonthState, val selectionState: T)

@Composable
fun rememberCalendarState(initialMonth: YearMonth = YearMonth.now()): CalendarState<EmptySelectionState> =
    remember { CalendarState(MonthState(initialMonth), EmptySelectionState) }

@Composable
fun rememberSelectableCalendarState(
    initialMonth: YearMonth = YearMonth.now(),
    initialSelection: List<LocalDate> = emptyList(),
    initialSelectionMode: SelectionMode = SelectionMode.Single,
    confirmSelectionChange: (List<LocalDate>) -> Boolean = { true },
): CalendarState<DynamicSelectionState> = remember {
    CalendarState(
        MonthState(initialMonth),
        DynamicSelectionState(initialSelection, initialSelectionMode, confirmSelectionChange),
    )
}

/** Month calendar whose days can be selected. */
@Composable
fun SelectableCalendar(
    modifier: Modifier = Modifier,
    firstDayOfWeek: DayOfWeek = WeekFields.of(Locale.getDefault()).firstDayOfWeek,
    today: LocalDate = LocalDate.now(),
    showAdjacentMonths: Boolean = true,
    calendarState: CalendarState<DynamicSelectionState> = rememberSelectableCalendarState(),
    dayContent: @Composable BoxScope.(DayState<DynamicSelectionState>) -> Unit = CalendarDefaults.selectableDayContent,
    monthHeader: @Composable ColumnScope.(MonthState) -> Unit = CalendarDefaults.selectableMonthHeader,
    daysOfWeekHeader: @Composable BoxScope.(List<DayOfWeek>) -> Unit = CalendarDefaults.selectableDaysOfWeekHeader,
    monthContainer: @Composable (content: @Composable (PaddingValues) -> Unit) -> Unit = CalendarDefaults.selectableMonthContainer,
) = Calendar(calendarState, modifier, firstDayOfWeek, today, showAdjacentMonths, dayContent, monthHeader, daysOfWeekHeader, monthContainer)

/** Month calendar without selection. */
@Composable
fun StaticCalendar(
    modifier: Modifier = Modifier,
    firstDayOfWeek: DayOfWeek = WeekFields.of(Locale.getDefault()).firstDayOfWeek,
    today: LocalDate = LocalDate.now(),
    showAdjacentMonths: Boolean = true,
    calendarState: CalendarState<EmptySelectionState> = rememberCalendarState(),
    dayContent: @Composable BoxScope.(DayState<EmptySelectionState>) -> Unit = CalendarDefaults.staticDayContent,
    monthHeader: @Composable ColumnScope.(MonthState) -> Unit = CalendarDefaults.staticMonthHeader,
    daysOfWeekHeader: @Composable BoxScope.(List<DayOfWeek>) -> Unit = CalendarDefaults.staticDaysOfWeekHeader,
    monthContainer: @Composable (content: @Composable (PaddingValues) -> Unit) -> Unit = CalendarDefaults.staticMonthContainer,
) = Calendar(calendarState, modifier, firstDayOfWeek, today, showAdjacentMonths, dayContent, monthHeader, daysOfWeekHeader, monthContainer)

/** Month header, weekday row, then one row per week of [calendarState]'s current month. */
@Composable
fun <T : SelectionState> Calendar(
    calendarState: CalendarState<T>,
    modifier: Modifier = Modifier,
    firstDayOfWeek: DayOfWeek = WeekFields.of(Locale.getDefault()).firstDayOfWeek,
    today: LocalDate = LocalDate.now(),
    showAdjacentMonths: Boolean = true,
    dayContent: @Composable BoxScope.(DayState<T>) -> Unit = CalendarDefaults.dayContent,
    monthHeader: @Composable ColumnScope.(MonthState) -> Unit = CalendarDefaults.monthHeader,
    daysOfWeekHeader: @Composable BoxScope.(List<DayOfWeek>) -> Unit = CalendarDefaults.daysOfWeekHeader,
    monthContainer: @Composable (content: @Composable (PaddingValues) -> Unit) -> Unit = CalendarDefaults.monthContainer,
) {
    val month = calendarState.monthState.currentMonth
    val weekdays = daysOfWeek(firstDayOfWeek)
    val weeks = monthWeeks(month, firstDayOfWeek, today)
    Column(modifier = modifier) {
        monthHeader(calendarState.monthState)
        monthContainer { padding ->
            Column(modifier = Modifier.padding(padding)) {
                Box(modifier = Modifier.fillMaxWidth()) { daysOfWeekHeader(weekdays) }
                weeks.forEach { week ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        week.forEach { day ->
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                if (day.isFromCurrentMonth || showAdjacentMonths) {
                                    dayContent(DayState(day, calendarState.selectionState))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The weeks that cover [month], each seven days from [firstDayOfWeek]; days of the neighbouring
 * months that fill the first and last week are marked as not from the current month.
 */
fun monthWeeks(month: YearMonth, firstDayOfWeek: DayOfWeek, today: LocalDate = LocalDate.now()): List<List<Day>> {
    val first = month.atDay(1).with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
    val last = month.atEndOfMonth().with(TemporalAdjusters.nextOrSame(firstDayOfWeek.plus(6)))
    val days = generateSequence(first) { it.plusDays(1) }
        .takeWhile { !it.isAfter(last) }
        .map { CalendarDay(it, isCurrentDay = it == today, isFromCurrentMonth = YearMonth.from(it) == month) }
        .toList()
    return days.chunked(7)
}
