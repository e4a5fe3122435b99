package io.github.taltevio.composecalendar

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import io.github.taltevio.composecalendar.day.DayState
import io.github.taltevio.composecalendar.day.DefaultDay
import io.github.taltevio.composecalendar.header.DefaultWeekHeader
import io.github.taltevio.composecalendar.header.WeekState
import io.github.taltevio.composecalendar.selection.DynamicSelectionState
import io.github.taltevio.composecalendar.selection.EmptySelectionState
import io.github.taltevio.composecalendar.week.DefaultDaysOfWeekHeader
import java.time.DayOfWeek

// Default day and header slots shared by the week calendar composables.
internal object WeekCalendarDefaults {
    /**
     * The selectable members hold the defaults for DynamicSelectionState days, the static ones for
     * EmptySelectionState, and the unprefixed ones for any selection state. Each group pairs a
     * day, a week header and a weekday row.
     */
    internal var selectableDayContent: @Composable BoxScope.(DayState<DynamicSelectionState>) -> Unit = {
        DefaultDay(it)
    }

    /**
     * This is a var, so reassigning it changes the week header for every calendar that reads it.
     */
    internal var selectableWeekHeader: @Composable ColumnScope.(WeekState) -> Unit = {
        DefaultWeekHeader(it)
    }

    internal var selectableDaysOfWeekHeader: @Composable BoxScope.(List<DayOfWeek>) -> Unit = {
        DefaultDaysOfWeekHeader(it)
    }

    internal var staticDayContent: @Composable BoxScope.(DayState<EmptySelectionState>) -> Unit = {
        DefaultDay(it)
    }

    internal var staticWeekHeader: @Composable ColumnScope.(WeekState) -> Unit = {
        DefaultWeekHeader(it)
    }

    internal var staticDaysOfWeekHeader: @Composable BoxScope.(List<DayOfWeek>) -> Unit = {
        DefaultDaysOfWeekHeader(it)
    }

    /**
     * The star projection lets this default draw days whatever their selection state type.
     */
    internal var dayContent: @Composable BoxScope.(DayState<*>) -> Unit = {
        DefaultDay(it)
    }

    internal var weekHeader: @Composable ColumnScope.(WeekState) -> Unit = {
        DefaultWeekHeader(it)
    }

    internal var daysOfWeekHeader: @Composable BoxScope.(List<DayOfWeek>) -> Unit = {
        DefaultDaysOfWeekHeader(it)
    }
}
