/*
 * Session slots within a day (morning, midday, evening) that key summary and detail rows.
 */
package com.velsano.toothbrush.ui.device

internal enum class CalendarSessionKind {
    MORNING,
    MIDDAY,
    EVENING
}
