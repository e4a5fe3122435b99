/*
 * Pairs the result code of the latest brushing with its duration in seconds.
 */
package com.velsano.toothbrush.ui.device

data class LatestBrushSample(
    val result: Int,
    val durationSeconds: Int
)
