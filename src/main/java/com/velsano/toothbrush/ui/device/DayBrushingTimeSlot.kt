/*
 * Four consecutive morning brushing slots, each holding its display label.
 */
package com.velsano.toothbrush.ui.device

enum class DayBrushingTimeSlot(val label: String) {
    SLOT_4_00_6_00("4:00-6:00"),
    SLOT_6_01_8_00("6:01-8:00"),
    SLOT_8_01_10_00("8:01-10:00"),
    SLOT_10_01_12_00("10:01-12:00")
}
