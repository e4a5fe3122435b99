/*
 * Morning and evening brushing status for one day of the month; today and future flags default to
 * false.
 */
package com.velsano.toothbrush.ui.device

data class CalendarDayData(
    val dayOfMonth: Int,
    val morningStatus: BrushingStatus,
    val eveningStatus: BrushingStatus,
    val isToday: Boolean = false,
    val isFuture: Boolean = false
)
