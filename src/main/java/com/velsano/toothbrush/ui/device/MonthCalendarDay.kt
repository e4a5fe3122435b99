/*
 * One calendar day cell; both flags default to false.
 */
package com.velsano.toothbrush.ui.device

data class MonthCalendarDay(
    val dayOfMonth: Int,
    val isCompleted: Boolean = false,
    val isToday: Boolean = false
)
