/*
 * Four reminder lead times, each carrying its user-facing label text.
 */
package com.velsano.toothbrush.ui.device

enum class TimerReminderOption(val label: String) {
    MIN_5("提前 5 分钟提醒"),
    MIN_10("提前 10 分钟提醒"),
    MIN_15("提前 15 分钟提醒"),
    HOUR_1("提前 1 小时提醒")
}
