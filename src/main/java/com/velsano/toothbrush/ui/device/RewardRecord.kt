package com.velsano.toothbrush.ui.device

/**
 * date stays a plain String here, so nothing parses or orders records by time.
 */
data class RewardRecord(
    val title: String,
    val date: String,
    val redeemed: Boolean,
    // The task the reward was earned by, which claiming it names.
    val taskId: Long? = null,
)
