package com.velsano.toothbrush.navigation

import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.data.provisioning.ProductListResponse

// 拉取指定页产品列表。
internal suspend fun fetchProductPage(
    deviceRepository: DeviceRepository,
    page: Int,
    pageSize: Int,
): Result<ProductListResponse> = deviceRepository.getProducts(type = 2, page = page, pageSize = pageSize)
