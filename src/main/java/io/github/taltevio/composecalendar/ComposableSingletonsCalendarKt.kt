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
internal object `ComposableSingletons$CalendarKt` {
    /**
     * Lambdas 1–4 hold the defaults for DynamicSelectionState days, 5–8 for EmptySelectionState,
     * and 9–12 for any selection state. These are vars, so reassigning one changes that default
     * for every caller that reads it.
     */
    internal var lambda_1: @Composable BoxScope.(DayState<DynamicSelectionState>) -> Unit = {
        DefaultDay(it)
    }

    internal var lambda_2: @Composable ColumnScope.(MonthState) -> Unit = {
        DefaultMonthHeader(it)
    }

    internal var lambda_3: @Composable BoxScope.(List<DayOfWeek>) -> Unit = {
        DefaultDaysOfWeekHeader(it)
    }

    /**
     * Passes zero padding, so content inside this default container is laid out without insets.
     */
    internal var lambda_4: @Composable (@Composable (PaddingValues) -> Unit) -> Unit = { content ->
        Box { content(PaddingValues()) }
    }

    internal var lambda_5: @Composable BoxScope.(DayState<EmptySelectionState>) -> Unit = {
        DefaultDay(it)
    }

    internal var lambda_6: @Composable ColumnScope.(MonthState) -> Unit = {
        DefaultMonthHeader(it)
    }

    internal var lambda_7: @Composable BoxScope.(List<DayOfWeek>) -> Unit = {
        DefaultDaysOfWeekHeader(it)
    }

    internal var lambda_8: @Composable (@Composable (PaddingValues) -> Unit) -> Unit = { content ->
        Box { content(PaddingValues()) }
    }

    /**
     * The star projection lets this slot accept a day with any selection state type.
     */
    internal var lambda_9: @Composable BoxScope.(DayState<*>) -> Unit = {
        DefaultDay(it)
    }

    internal var lambda_10: @Composable ColumnScope.(MonthState) -> Unit = {
        DefaultMonthHeader(it)
    }

    internal var lambda_11: @Composable BoxScope.(List<DayOfWeek>) -> Unit = {
        DefaultDaysOfWeekHeader(it)
    }

    internal var lambda_12: @Composable (@Composable (PaddingValues) -> Unit) -> Unit = { content ->
        Box { content(PaddingValues()) }
    }
}
