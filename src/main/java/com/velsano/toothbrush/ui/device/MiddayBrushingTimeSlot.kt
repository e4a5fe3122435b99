/*
 * Three midday brushing slots, each holding its time range as a label string.
 */
package com.velsano.toothbrush.ui.device

/** 午间刷牙：12:01–14:00、14:01–15:00、16:01–17:59 */
enum class MiddayBrushingTimeSlot(val label: String) {
    SLOT_12_01_14_00("12:01-14:00"),
    SLOT_14_01_15_00("14:01-15:00"),
    SLOT_16_01_17_59("16:01-17:59")
}
