package com.velsano.toothbrush.ui.device

import java.time.LocalDate

/**
 * The inclusive date range a brushing-report query covers; the text forms are the ISO
 * yyyy-MM-dd values sent as startDate and endDate.
 */
internal data class ReportQueryTimeRange(
    val startDate: LocalDate,
    val endDate: LocalDate
) {
    val startDateText: String get() = startDate.toString()
    val endDateText: String get() = endDate.toString()
}
