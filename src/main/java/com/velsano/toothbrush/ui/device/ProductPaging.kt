/*
 * Sets the catalog page size and decides whether another page exists, from totalPages, else
 * totalNum, else whether the page came back full.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.data.provisioning.ProductListResponse

internal const val ProductPageSize = 50

internal fun ProductListResponse.hasMore(
    requestedPage: Int,
    requestedPageSize: Int,
    itemCount: Int,
): Boolean = when {
    totalPages > 0 -> requestedPage < totalPages
    // With totalNum 120 and a page size of 50, page 2 gives 100 < 120, which is true, and page 3
    // gives 150, which is false.
    totalNum > 0L -> requestedPage.toLong() * requestedPageSize < totalNum
    else -> itemCount >= requestedPageSize
}
