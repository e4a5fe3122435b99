/*
 * Holds the composable lambdas used as default slots for month calendars, in three parallel
 * groups. Every group calls the same DefaultDay, DefaultMonthHeader and DefaultDaysOfWeekHeader
 * composables and the same Box container. The groups differ only in the DayState type parameter
 * that their day slot accepts.
 */
package io.github.taltevio.composecalendar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import io.github.taltevio.composecalendar.day.DayState
import io.github.taltevio.composecalendar.day.DefaultDay
import io.github.taltevio.composecalendar.header.DefaultMonthHeader
import io.github.taltevio.composecalendar.header.MonthState
import io.github.taltevio.composecalendar.selection.DynamicSelectionState
import io.github.taltevio.composecalendar.selection.EmptySelectionState
import io.github.taltevio.composecalendar.week.DefaultDaysOfWeekHeader
import java.time.DayOfWeek

// Default day, header and container slots shared by the month calendar composables.
internal object CalendarDefaults {
    /**
     * The selectable members hold the defaults for DynamicSelectionState days, the static ones for
     * EmptySelectionState, and the unprefixed ones for any selection state. These are vars, so
     * reassigning one changes that default for every caller that reads it.
     */
    internal var selectableDayContent: @Composable BoxScope.(DayState<DynamicSelectionState>) -> Unit = {
        DefaultDay(it)
    }

    /**
     * Runs with a ColumnScope receiver, unlike the day and weekday slots, which get a BoxScope. It
     * passes the MonthState straight to DefaultMonthHeader.
     */
    internal var selectableMonthHeader: @Composable ColumnScope.(MonthState) -> Unit = {
        DefaultMonthHeader(it)
    }

    /**
     * Passes the weekday list on unchanged, so whoever builds the list decides its order, such as
     * which DayOfWeek comes first.
     */
    internal var selectableDaysOfWeekHeader: @Composable BoxScope.(List<DayOfWeek>) -> Unit = {
        DefaultDaysOfWeekHeader(it)
    }

    /**
     * A container receives the month body as a lambda and must invoke it for anything to show.
     * This one wraps the body in a plain Box and passes PaddingValues(), which is zero on all four
     * sides.
     */
    internal var selectableMonthContainer: @Composable (@Composable (PaddingValues) -> Unit) -> Unit = { content ->
        Box { content(PaddingValues()) }
    }

    internal var staticDayContent: @Composable BoxScope.(DayState<EmptySelectionState>) -> Unit = {
        DefaultDay(it)
    }

    internal var staticMonthHeader: @Composable ColumnScope.(MonthState) -> Unit = {
        DefaultMonthHeader(it)
    }

    internal var staticDaysOfWeekHeader: @Composable BoxScope.(List<DayOfWeek>) -> Unit = {
        DefaultDaysOfWeekHeader(it)
    }

    internal var staticMonthContainer: @Composable (@Composable (PaddingValues) -> Unit) -> Unit = { content ->
        Box { content(PaddingValues()) }
    }

    /**
     * The star projection accepts a DayState of any selection type, so one slot can serve whatever
     * selection state is in use.
     */
    internal var dayContent: @Composable BoxScope.(DayState<*>) -> Unit = {
        DefaultDay(it)
    }

    internal var monthHeader: @Composable ColumnScope.(MonthState) -> Unit = {
        DefaultMonthHeader(it)
    }

    internal var daysOfWeekHeader: @Composable BoxScope.(List<DayOfWeek>) -> Unit = {
        DefaultDaysOfWeekHeader(it)
    }

    internal var monthContainer: @Composable (@Composable (PaddingValues) -> Unit) -> Unit = { content ->
        Box { content(PaddingValues()) }
    }
}
