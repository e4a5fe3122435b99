/*
 * One week-strip day: weekday name, day number, optional date and one result per slot.
 */
package com.velsano.toothbrush.ui.device

internal data class CalendarWeekDayData(
    val weekday: String,
    val day: Int,
    val date: String? = null,
    val slots: List<CalendarResult>
)
