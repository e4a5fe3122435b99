// Stands for the calendar library io.github.taltevio.composecalendar (no registry serves it here):
// a small replacement written from the app's callers, selection states for calendar days.
package io.github.taltevio.composecalendar.selection

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate

/** What a calendar asks of its selection: is a date selected, and a date was tapped. */
@Stable
interface SelectionState {
    fun isDateSelected(date: LocalDate): Boolean = false
    fun onDateSelected(date: LocalDate) {}
}

/** A calendar whose days cannot be selected. */
object EmptySelectionState : SelectionState

enum class SelectionMode { None, Single, Multiple, Period }

/** Selection that follows taps according to [selectionMode]; [confirmSelectionChange] may veto a change. */
@Stable
class DynamicSelectionState(
    selection: List<LocalDate> = emptyList(),
    selectionMode: SelectionMode = SelectionMode.Single,
    private val confirmSelectionChange: (List<LocalDate>) -> Boolean = { true },
) : SelectionState {
    var selectionMode by mutableStateOf(selectionMode)
    var selection by mutableStateOf(selection)
        private set

    override fun isDateSelected(date: LocalDate): Boolean = when (selectionMode) {
        SelectionMode.Period -> {
            val start = selection.firstOrNull()
            val end = selection.lastOrNull()
            start != null && end != null && !date.isBefore(start) && !date.isAfter(end)
        }
        else -> date in selection
    }

    override fun onDateSelected(date: LocalDate) {
        val next = when (selectionMode) {
            SelectionMode.None -> return
            SelectionMode.Single -> if (date in selection) emptyList() else listOf(date)
            SelectionMode.Multiple -> if (date in selection) selection - date else selection + date
            SelectionMode.Period -> {
                val start = selection.firstOrNull()
                when {
                    start == null || selection.size > 1 -> listOf(date)
                    date.isBefore(start) -> listOf(date, start)
                    date == start -> emptyList()
                    else -> listOf(start, date)
                }
            }
        }
        if (confirmSelectionChange(next)) selection = next
    }
}
