// Stands for the calendar library io.github.taltevio.composecalendar (no registry serves it here):
// a small replacement written from the app's callers, the shown month and week and their headers.
package io.github.taltevio.composecalendar.header

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/** The month a calendar shows; changing [currentMonth] moves the calendar. */
@Stable
class MonthState(initialMonth: YearMonth = YearMonth.now()) {
    var currentMonth: YearMonth by mutableStateOf(initialMonth)
}

/** Seven consecutive days starting at [start]. */
data class Week(val start: LocalDate) {
    val days: List<LocalDate> get() = (0L until 7L).map { start.plusDays(it) }
    val end: LocalDate get() = start.plusDays(6)
    operator fun plus(weeks: Long): Week = Week(start.plusWeeks(weeks))
    operator fun minus(weeks: Long): Week = Week(start.minusWeeks(weeks))

    companion object {
        fun of(date: LocalDate, firstDayOfWeek: DayOfWeek): Week =
            Week(date.with(TemporalAdjusters.previousOrSame(firstDayOfWeek)))
    }
}

/** The week a week calendar shows; changing [currentWeek] moves the calendar. */
@Stable
class WeekState(initialWeek: Week) {
    var currentWeek: Week by mutableStateOf(initialWeek)
}

/** Previous / "month year" / next. */
@Composable
fun DefaultMonthHeader(monthState: MonthState, modifier: Modifier = Modifier) {
    val month = monthState.currentMonth
    HeaderRow(
        title = month.month.getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + month.year,
        onPrevious = { monthState.currentMonth = month.minusMonths(1) },
        onNext = { monthState.currentMonth = month.plusMonths(1) },
        modifier = modifier,
    )
}

/** Previous / "first day – last day" / next. */
@Composable
fun DefaultWeekHeader(weekState: WeekState, modifier: Modifier = Modifier) {
    val week = weekState.currentWeek
    HeaderRow(
        title = "${week.start} – ${week.end}",
        onPrevious = { weekState.currentWeek = week - 1 },
        onNext = { weekState.currentWeek = week + 1 },
        modifier = modifier,
    )
}

@Composable
private fun HeaderRow(title: String, onPrevious: () -> Unit, onNext: () -> Unit, modifier: Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onPrevious) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous")
        }
        Text(text = title)
        IconButton(onClick = onNext) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next")
        }
    }
}
