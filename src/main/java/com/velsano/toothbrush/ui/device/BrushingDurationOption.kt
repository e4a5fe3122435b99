/*
 * Offers three brushing lengths, each holding its seconds: 90, 120 or 180.
 */
package com.velsano.toothbrush.ui.device

enum class BrushingDurationOption(val seconds: Int) {
    SEC_90(90),
    SEC_120(120),
    SEC_180(180),
}
