/*
 * Picks whether a report covers a week or a month.
 */
package com.velsano.toothbrush.ui.device

enum class ReportPeriod {
    WEEK, MONTH
}
