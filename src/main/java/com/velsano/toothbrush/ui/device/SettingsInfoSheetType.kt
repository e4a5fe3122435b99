package com.velsano.toothbrush.ui.device

/**
 * Private, so only this file can refer to these sheet types.
 */
private enum class SettingsInfoSheetType {
    PASTE_AMOUNT,
    CLEAN_MODE,
    BRUSHING_DURATION,
    BRUSHING_FREQUENCY,
}
