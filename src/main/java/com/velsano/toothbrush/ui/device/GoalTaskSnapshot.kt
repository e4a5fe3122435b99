/*
 * Module-internal snapshot of one goal task; dayResults defaults to empty and redeemed to false,
 * and nothing here ties dayResults size or completedDays to totalDays.
 */
package com.velsano.toothbrush.ui.device

internal data class GoalTaskSnapshot(
    val title: String,
    val reward: String,
    val totalDays: Int,
    val completedDays: Int,
    val status: GoalStatus,
    val date: String,
    val dayResults: List<Int> = emptyList(),
    val redeemed: Boolean = false
)
