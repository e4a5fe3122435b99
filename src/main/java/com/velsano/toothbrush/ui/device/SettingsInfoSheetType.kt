package com.velsano.toothbrush.ui.device

/**
 * The settings screen's explanation sheets.
 */
internal enum class SettingsInfoSheetType {
    PASTE_AMOUNT,
    CLEAN_MODE,
    BRUSHING_DURATION,
    BRUSHING_FREQUENCY,
}
