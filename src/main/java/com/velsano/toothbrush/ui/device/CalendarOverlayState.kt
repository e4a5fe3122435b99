/*
 * Which overlay the calendar shows: none, status info or day detail.
 */
package com.velsano.toothbrush.ui.device

internal enum class CalendarOverlayState {
    NONE,
    STATUS_INFO,
    DAY_DETAIL
}
