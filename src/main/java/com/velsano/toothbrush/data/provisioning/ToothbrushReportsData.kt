/*
 * Groups toothbrushing report items, and Gson maps the JSON key today_record onto todayRecord,
 * alongside records.
 */
package com.velsano.toothbrush.data.provisioning

import com.google.gson.annotations.SerializedName

data class ToothbrushReportsData(
    @SerializedName("today_record")
    val todayRecord: ToothbrushReportItem? = null,
    val records: List<ToothbrushReportItem> = emptyList()
)
