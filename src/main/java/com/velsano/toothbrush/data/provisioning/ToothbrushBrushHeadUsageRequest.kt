/*
 * Wraps a single day count, which Gson serializes under the JSON key "days".
 */
package com.velsano.toothbrush.data.provisioning

data class ToothbrushBrushHeadUsageRequest(
    val days: Int
)
