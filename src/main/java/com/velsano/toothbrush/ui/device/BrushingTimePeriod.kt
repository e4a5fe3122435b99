/*
 * Names three periods of the day for brushing: day, midday and night.
 */
package com.velsano.toothbrush.ui.device

enum class BrushingTimePeriod {
    DAY,
    MIDDAY,
    NIGHT
}
