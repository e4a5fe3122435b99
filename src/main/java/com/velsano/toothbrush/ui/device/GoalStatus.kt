/*
 * Four states a goal task can be in, held as GoalTaskSnapshot.status.
 */
package com.velsano.toothbrush.ui.device

enum class GoalStatus {
    EMPTY,
    ACTIVE,
    COMPLETED,
    FAILED
}
