/*
 * Pairs a brush sample with its zone-less local occurrence time.
 */
package com.velsano.toothbrush.ui.device

import java.time.LocalDateTime

internal data class TimedBrushSample(
    val occurredAt: LocalDateTime,
    val sample: LatestBrushSample
)
