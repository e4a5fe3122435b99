/*
 * One summary row pairing a session kind with duration text, a label and a result.
 */
package com.velsano.toothbrush.ui.device

internal data class CalendarSummaryRowData(
    val kind: CalendarSessionKind,
    val duration: String,
    val label: String,
    val result: CalendarResult
)
