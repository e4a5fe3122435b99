/*
 * Month-cell states: the four CalendarResult names plus FUTURE and EMPTY.
 */
package com.velsano.toothbrush.ui.device

enum class CalendarMonthCellType {
    SUCCESS,
    WARNING,
    FAILURE,
    IDLE,
    FUTURE,
    EMPTY
}
