/*
 * Summary of one past goal; statusLabel is derived from completed only when callers omit it, so
 * both can disagree.
 */
package com.velsano.toothbrush.ui.device

data class GoalHistoryItem(
    val title: String,
    val date: String,
    val completedDays: Int,
    val totalDays: Int,
    val reward: String,
    val completed: Boolean,
    val statusLabel: String = if (completed) "完成" else "失败"
)
