/*
 * Two modes choosing whether history or reward leads the bottom actions.
 */
package com.velsano.toothbrush.ui.device

enum class GoalBottomActionMode {
    HISTORY_PRIMARY,
    REWARD_PRIMARY
}
