/*
 * Three night brushing slots, each holding its time range as a label string.
 */
package com.velsano.toothbrush.ui.device

/** 晚间刷牙：18:00–20:00、20:01–22:00、22:01–24:00 */
enum class NightBrushingTimeSlot(val label: String) {
    SLOT_18_00_20_00("18:00-20:00"),
    SLOT_20_01_22_00("20:01-22:00"),
    SLOT_22_01_24_00("22:01-24:00")
}
