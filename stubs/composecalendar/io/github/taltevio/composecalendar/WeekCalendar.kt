// Stands for the calendar library io.github.taltevio.composecalendar (no registry serves it here):
// a small replacement written from the app's callers, the one-week calendar. Its default slots are
// the lambdas of WeekCalendarDefaults.
package io.github.taltevio.composecalendar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.github.taltevio.composecalendar.day.CalendarDay
import io.github.taltevio.composecalendar.day.DayState
import io.github.taltevio.composecalendar.header.Week
import io.github.taltevio.composecalendar.header.WeekState
import io.github.taltevio.composecalendar.selection.DynamicSelectionState
import io.github.taltevio.composecalendar.selection.EmptySelectionState
import io.github.taltevio.composecalendar.selection.SelectionMode
import io.github.taltevio.composecalendar.selection.SelectionState
import io.github.taltevio.composecalendar.week.daysOfWeek
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.WeekFields
import java.util.Locale

/** The week shown and the selection of a week calendar. */
@Stable
class WeekCalendarState<T : SelectionState>(val weekState: WeekState, val selectionState: T)

@Composable
fun rememberWeekCalendarState(
    initialWeek: Week = Week.of(LocalDate.now(), WeekFields.of(Locale.getDefault()).firstDayOfWeek),
): WeekCalendarState<EmptySelectionState> = remember { WeekCalendarState(WeekState(initialWeek), EmptySelectionState) }

@Composable
fun rememberSelectableWeekCalendarState(
    initialWeek: Week = Week.of(LocalDate.now(), WeekFields.of(Locale.getDefault()).firstDayOfWeek),
    initialSelection: List<LocalDate> = emptyList(),
    initialSelectionMode: SelectionMode = SelectionMode.Single,
    confirmSelectionChange: (List<LocalDate>) -> Boolean = { true },
): WeekCalendarState<DynamicSelectionState> = remember {
    WeekCalendarState(
        WeekState(initialWeek),
        DynamicSelectionState(initialSelection, initialSelectionMode, confirmSelectionChange),
    )
}

/** Week calendar whose days can be selected. */
@Composable
fun SelectableWeekCalendar(
    modifier: Modifier = Modifier,
    today: LocalDate = LocalDate.now(),
    calendarState: WeekCalendarState<DynamicSelectionState> = rememberSelectableWeekCalendarState(),
    dayContent: @Composable BoxScope.(DayState<DynamicSelectionState>) -> Unit = WeekCalendarDefaults.selectableDayContent,
    weekHeader: @Composable ColumnScope.(WeekState) -> Unit = WeekCalendarDefaults.selectableWeekHeader,
    daysOfWeekHeader: @Composable BoxScope.(List<DayOfWeek>) -> Unit = WeekCalendarDefaults.selectableDaysOfWeekHeader,
) = WeekCalendar(calendarState, modifier, today, dayContent, weekHeader, daysOfWeekHeader)

/** Week calendar without selection. */
@Composable
fun StaticWeekCalendar(
    modifier: Modifier = Modifier,
    today: LocalDate = LocalDate.now(),
    calendarState: WeekCalendarState<EmptySelectionState> = rememberWeekCalendarState(),
    dayContent: @Composable BoxScope.(DayState<EmptySelectionState>) -> Unit = WeekCalendarDefaults.staticDayContent,
    weekHeader: @Composable ColumnScope.(WeekState) -> Unit = WeekCalendarDefaults.staticWeekHeader,
    daysOfWeekHeader: @Composable BoxScope.(List<DayOfWeek>) -> Unit = WeekCalendarDefaults.staticDaysOfWeekHeader,
) = WeekCalendar(calendarState, modifier, today, dayContent, weekHeader, daysOfWeekHeader)

/** Week header, weekday row, then the seven days of [calendarState]'s current week. */
@Composable
fun <T : SelectionState> WeekCalendar(
    calendarState: WeekCalendarState<T>,
    modifier: Modifier = Modifier,
    today: LocalDate = LocalDate.now(),
    dayContent: @Composable BoxScope.(DayState<T>) -> Unit = WeekCalendarDefaults.dayContent,
    weekHeader: @Composable ColumnScope.(WeekState) -> Unit = WeekCalendarDefaults.weekHeader,
    daysOfWeekHeader: @Composable BoxScope.(List<DayOfWeek>) -> Unit = WeekCalendarDefaults.daysOfWeekHeader,
) {
    val week = calendarState.weekState.currentWeek
    Column(modifier = modifier) {
        weekHeader(calendarState.weekState)
        Box(modifier = Modifier.fillMaxWidth()) { daysOfWeekHeader(daysOfWeek(week.start.dayOfWeek)) }
        Row(modifier = Modifier.fillMaxWidth()) {
            week.days.forEach { date ->
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    dayContent(DayState(CalendarDay(date, date == today, isFromCurrentMonth = true), calendarState.selectionState))
                }
            }
        }
    }
}
