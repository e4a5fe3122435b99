/*
 * Offers two daily brushing counts, each holding its times per day.
 */
package com.velsano.toothbrush.ui.device

enum class BrushingFrequencyOption(val timesPerDay: Int) {
    TWICE(2),
    THREE_TIMES(3),
}
