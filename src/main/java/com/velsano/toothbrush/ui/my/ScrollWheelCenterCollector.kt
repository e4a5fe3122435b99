/*
 * Collects the index at a scroll wheel's center and reports the item there when it differs from
 * the current selection.
 */
package com.velsano.toothbrush.ui.my

import kotlinx.coroutines.flow.FlowCollector

private class ScrollWheelCenterCollector<T>(
    private val items: List<Int>,
    private val selectedItem: Int,
    private val onItemSelected: (Int) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(centerItemIndex: Int) {
        // Out-of-range indices and the already selected value cause no call; with items [1, 2, 3]
        // and selected 2, index 1 is skipped but index 2 reports 3.
        if (centerItemIndex in items.indices && items[centerItemIndex] != selectedItem) {
            onItemSelected(items[centerItemIndex])
        }
    }
}
