/*
 * Gathers the month label, summary rows, week days, month cells and titled detail rows into one
 * immutable value.
 */
package com.velsano.toothbrush.ui.device

internal data class CalendarVisualSpec(
    val monthLabel: String,
    val summaryRows: List<CalendarSummaryRowData>,
    val weekDays: List<CalendarWeekDayData>,
    val monthCells: List<CalendarMonthCellData>,
    val detailTitle: String,
    val detailRows: List<CalendarDetailRowData>
)
