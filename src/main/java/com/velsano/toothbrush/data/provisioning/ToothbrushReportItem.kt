package com.velsano.toothbrush.data.provisioning

/**
 * Toothbrushing statistics
 */
data class ToothbrushReportItem(
    val date: String = "",
    val morningResult: Int = 1,
    val morningStart: String = "",
    val morningEnd: String = "",
    val morningBrushDuring: Int = 0,
    val eveningResult: Int = 1,
    val eveningStart: String = "",
    val eveningEnd: String = "",
    val eveningBrushDuring: Int = 0
)
