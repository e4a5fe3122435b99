/*
 * A month-grid cell; its day and date are nullable, so a cell can carry only a type.
 */
package com.velsano.toothbrush.ui.device

internal data class CalendarMonthCellData(
    val day: Int?,
    val date: String?,
    val type: CalendarMonthCellType
)
