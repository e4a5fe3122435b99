/*
 * Three module-internal states in which a single goal day is drawn.
 */
package com.velsano.toothbrush.ui.device

internal enum class GoalDayVisualState {
    COMPLETED,
    PENDING,
    FAILED
}
