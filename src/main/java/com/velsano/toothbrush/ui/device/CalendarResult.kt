/*
 * Outcome of a brushing session, used by summary rows, detail rows and week-day slots.
 */
package com.velsano.toothbrush.ui.device

enum class CalendarResult {
    SUCCESS,
    WARNING,
    FAILURE,
    IDLE
}
