package com.velsano.toothbrush.ui.device

import java.time.LocalDate

/**
 * The dates of one brushing-report query, both ends inclusive, sent as yyyy-MM-dd.
 */
data class ReportQueryTimeRange(
    val startDate: LocalDate,
    val endDate: LocalDate,
) {
    val startDateText: String get() = startDate.toString()
    val endDateText: String get() = endDate.toString()
}
