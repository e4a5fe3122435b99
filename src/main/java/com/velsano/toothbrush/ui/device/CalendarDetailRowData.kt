/*
 * One detail row: session kind, display label, time range, duration text and result.
 */
package com.velsano.toothbrush.ui.device

internal data class CalendarDetailRowData(
    val kind: CalendarSessionKind,
    val label: String,
    val timeRange: String,
    val duration: String,
    val result: CalendarResult
)
