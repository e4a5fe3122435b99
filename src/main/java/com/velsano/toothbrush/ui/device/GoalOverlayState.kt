/*
 * Six overlay states for the goal screen; a variable holds exactly one at a time.
 */
package com.velsano.toothbrush.ui.device

enum class GoalOverlayState {
    NONE,
    ABORT_CONFIRM,
    RULES,
    REWARD_INFO,
    SUCCESS,
    FAIL
}
