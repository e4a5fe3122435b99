/*
 * One page of catalog items with paging totals; page defaults to 1, counts to zero and products to
 * an empty list.
 */
package com.velsano.toothbrush.data.provisioning

data class ProductListResponse(
    val products: List<ProductCatalogItem> = emptyList(),
    val pageSize: Int = 0,
    val page: Int = 1,
    val totalNum: Long = 0L,
    val totalPages: Int = 0,
)
