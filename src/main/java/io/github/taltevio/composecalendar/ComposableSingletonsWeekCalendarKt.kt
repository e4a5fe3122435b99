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
internal object `ComposableSingletons$WeekCalendarKt` {
    /**
     * Lambdas 1–3 hold the defaults for DynamicSelectionState days, 4–6 for EmptySelectionState,
     * and 7–9 for any selection state. Each group pairs a day, a week header and a weekday row.
     */
    internal var lambda_1: @Composable BoxScope.(DayState<DynamicSelectionState>) -> Unit = {
        DefaultDay(it)
    }

    /**
     * This is a var, so reassigning it changes the week header for every calendar that reads it.
     */
    internal var lambda_2: @Composable ColumnScope.(WeekState) -> Unit = {
        DefaultWeekHeader(it)
    }

    internal var lambda_3: @Composable BoxScope.(List<DayOfWeek>) -> Unit = {
        DefaultDaysOfWeekHeader(it)
    }

    internal var lambda_4: @Composable BoxScope.(DayState<EmptySelectionState>) -> Unit = {
        DefaultDay(it)
    }

    internal var lambda_5: @Composable ColumnScope.(WeekState) -> Unit = {
        DefaultWeekHeader(it)
    }

    internal var lambda_6: @Composable BoxScope.(List<DayOfWeek>) -> Unit = {
        DefaultDaysOfWeekHeader(it)
    }

    /**
     * The star projection lets this default draw days whatever their selection state type.
     */
    internal var lambda_7: @Composable BoxScope.(DayState<*>) -> Unit = {
        DefaultDay(it)
    }

    internal var lambda_8: @Composable ColumnScope.(WeekState) -> Unit = {
        DefaultWeekHeader(it)
    }

    internal var lambda_9: @Composable BoxScope.(List<DayOfWeek>) -> Unit = {
        DefaultDaysOfWeekHeader(it)
    }
}
