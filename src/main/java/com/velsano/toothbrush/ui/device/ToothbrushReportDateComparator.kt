/*
 * Sorts report items by date, latest first, by passing b's date before a's to compareValues.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.data.provisioning.ToothbrushReportItem

import java.util.Comparator

class ToothbrushReportDateComparator : Comparator<ToothbrushReportItem> {
  override fun compare(a: ToothbrushReportItem, b: ToothbrushReportItem): Int =
    compareValues(b.date, a.date)
}
