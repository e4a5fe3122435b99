/*
 * Lists the two brush calendar layouts, three-phase and two-phase.
 */
package com.velsano.toothbrush.ui.device

enum class BrushCalendarMode {
    THREE_PHASE,
    TWO_PHASE,
}
