// Stands for the calendar library io.github.taltevio.composecalendar (no registry serves it here):
// a small replacement written from the app's callers, one day cell of a calendar.
package io.github.taltevio.composecalendar.day

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.taltevio.composecalendar.selection.SelectionState
import java.time.LocalDate

/** A date as a calendar grid shows it. */
interface Day {
    val date: LocalDate
    val isCurrentDay: Boolean
    val isFromCurrentMonth: Boolean
}

@Immutable
data class CalendarDay(
    override val date: LocalDate,
    override val isCurrentDay: Boolean,
    override val isFromCurrentMonth: Boolean,
) : Day

/** A day together with the selection state of its calendar. */
@Immutable
class DayState<T : SelectionState>(day: Day, val selectionState: T) : Day by day {
    val isSelected: Boolean get() = selectionState.isDateSelected(date)
    fun select() = selectionState.onDateSelected(date)
}

/** Day number in a circle: filled when selected, outlined on today, faded outside the month. */
@Composable
fun DefaultDay(
    state: DayState<*>,
    modifier: Modifier = Modifier,
    selectionColor: Color = MaterialTheme.colorScheme.primary,
    currentDayColor: Color = MaterialTheme.colorScheme.secondary,
    onClick: (LocalDate) -> Unit = {},
) {
    val selected = state.isSelected
    var cell = modifier.fillMaxWidth().aspectRatio(1f).padding(2.dp).clip(CircleShape)
    if (selected) cell = cell.background(selectionColor, CircleShape)
    if (state.isCurrentDay) cell = cell.border(1.dp, currentDayColor, CircleShape)
    Box(
        modifier = cell.clickable {
            onClick(state.date)
            state.select()
        },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = state.date.dayOfMonth.toString(),
            color = when {
                selected -> MaterialTheme.colorScheme.onPrimary
                state.isFromCurrentMonth -> Color.Unspecified
                else -> Color.Gray
            },
        )
    }
}
