/*
 * Fixed dimensions and angles for drawing the goal progress ring.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.ui.unit.dp

internal object GoalProgressSpec {
    val boxSize = 127.dp
    val trackStroke = 14.dp
    val innerGlowSize = 108.dp
    val innerWhiteSize = 80.dp
    /**
     * Start 135 plus sweep 270 ends at 405, which is 45, leaving a 90-degree gap in the ring.
     */
    const val startAngle = 135f
    const val totalSweep = 270f
}
