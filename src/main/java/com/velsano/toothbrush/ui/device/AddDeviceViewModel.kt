/*
 * Holds the add-device screen state in one StateFlow, updated by copy so each call changes only
 * its own fields. Scanned text is accepted only as a JSON object with a non-blank string "model",
 * and "did" is optional. The product catalog is fetched in pages of ProductPageSize through the
 * injected request function. loadProducts starts or forces page 1 and loadMoreProducts appends the
 * next page, and both go through loadProductsPage. Two private fields, the loaded flag and the
 * next page number, gate those calls and are cleared by reset and by a failed first page.
 */
package com.velsano.toothbrush.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.data.provisioning.ProductCatalogItem
import com.velsano.toothbrush.data.provisioning.ProductListResponse
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The default request always fails, so a caller must pass a real loader for any catalog to appear.
 */
class AddDeviceViewModel(
    private val loadProductsRequest: suspend (page: Int, pageSize: Int) -> Result<ProductListResponse> = { _, _ ->
        Result.failure(IllegalStateException("产品列表接口未初始化"))
    },
    private val gson: Gson = Gson(),
) : ViewModel() {
    private val _uiState = MutableStateFlow(AddDeviceUiState())
    val uiState: StateFlow<AddDeviceUiState> = _uiState.asStateFlow()
    // Set only after a successful page, and loadMoreProducts does nothing until it is true.
    private var hasLoadedProducts = false
    // Page that loadMoreProducts requests; it stays on the last loaded page when no more pages are
    // reported.
    private var nextProductsPage = 1

    fun requestScanPermission() {
        _uiState.value = _uiState.value.copy(
            scanPermissionState = ScanPermissionState.NOT_AUTHORIZED,
        )
    }

    /** Records the camera authorization result. */
    fun onCameraPermissionResult(granted: Boolean) {
        // A denial also clears the shown device name, while a grant keeps it.
        _uiState.value = _uiState.value.copy(
            cameraPermissionGranted = granted,
            scanErrorMessage = null,
            scannedDeviceName = if (granted) _uiState.value.scannedDeviceName else null,
        )
    }

    // Returns null and sets scanErrorMessage unless the content is a JSON object with a non-blank string
    // "model". Permission is marked granted either way, since a result came from the camera.
    fun onScanResult(content: String): ScannedDevicePayload? {
        val payload = parseScannedDevicePayload(content)
        if (payload == null) {
            _uiState.value = _uiState.value.copy(
                scanErrorMessage = UnsupportedQrMessage,
                scannedDeviceName = null,
                cameraPermissionGranted = true,
            )
            return null
        }

        _uiState.value = _uiState.value.copy(
            scannedDeviceName = payload.displayName,
            scanErrorMessage = null,
            cameraPermissionGranted = true,
        )
        return payload
    }

    fun loadProducts(force: Boolean = false) {
        val state = _uiState.value
        // A running load, first page or more, blocks a new one, so a refresh and an append never
        // overlap.
        if (state.isLoadingProducts || state.isLoadingMoreProducts) return
        // Without force, a call after a successful load is ignored; a failed first load clears the
        // flag, so a plain retry still runs.
        if (!force && hasLoadedProducts) return
        loadProductsPage(page = 1, refresh = true)
    }

    fun loadMoreProducts() {
        val state = _uiState.value
        // Appending needs a loaded first page and hasMoreProducts, and the loading flags stop a
        // second append while one runs.
        if (!hasLoadedProducts || !state.hasMoreProducts || state.isLoadingProducts || state.isLoadingMoreProducts) return
        loadProductsPage(page = nextProductsPage, refresh = false)
    }

    private fun loadProductsPage(page: Int, refresh: Boolean) {
        viewModelScope.launch {
            // A refresh sets the main loading flag and clears both errors, while an append sets
            // only its own flag and error.
            if (refresh) {
                _uiState.value = _uiState.value.copy(
                    isLoadingProducts = true,
                    productLoadError = null,
                    productLoadMoreError = null,
                )
            } else {
                _uiState.value = _uiState.value.copy(
                    isLoadingMoreProducts = true,
                    productLoadMoreError = null,
                )
            }

            loadProductsRequest(page, ProductPageSize)
                .onSuccess { response ->
                    val pageProducts = response.products.map { it.toUiProduct() }
                    // A refresh replaces the list; an append merges onto the current list, and
                    // distinctBy keeps the first item for each id, so an earlier item wins over a
                    // repeat on the new page.
                    val mergedProducts = if (refresh) {
                        pageProducts
                    } else {
                        (_uiState.value.products + pageProducts).distinctBy(ProductItem::id)
                    }
                    hasLoadedProducts = true
                    // For example, hasMore true on page 2 gives nextProductsPage 3, and false
                    // leaves it at 2.
                    val hasMore = response.hasMore(page, ProductPageSize, pageProducts.size)
                    nextProductsPage = if (hasMore) page + 1 else page
                    _uiState.value = _uiState.value.copy(
                        isLoadingProducts = false,
                        isLoadingMoreProducts = false,
                        products = mergedProducts,
                        productLoadError = null,
                        productLoadMoreError = null,
                        hasMoreProducts = hasMore,
                    )
                }
                .onFailure { error ->
                    if (refresh) {
                        // A failed refresh empties the list and resets paging, so the next
                        // loadProducts call runs even without force.
                        hasLoadedProducts = false
                        nextProductsPage = 1
                        _uiState.value = _uiState.value.copy(
                            isLoadingProducts = false,
                            isLoadingMoreProducts = false,
                            products = emptyList(),
                            productLoadError = error.message ?: "获取产品列表失败",
                            hasMoreProducts = false,
                        )
                    } else {
                        // A failed append keeps the loaded products and hasMoreProducts, so
                        // loadMoreProducts retries the same page.
                        _uiState.value = _uiState.value.copy(
                            isLoadingMoreProducts = false,
                            productLoadMoreError = error.message ?: "获取产品列表失败",
                        )
                    }
                }
        }
    }

    fun pairNearbyDevice(): ProductItem? = null

    fun productById(productId: String): ProductItem? =
        _uiState.value.products.firstOrNull { it.id == productId }

    fun reset() {
        hasLoadedProducts = false
        nextProductsPage = 1
        _uiState.value = AddDeviceUiState()
    }

    private fun parseScannedDevicePayload(content: String): ScannedDevicePayload? {
        val raw = content.trim()
        // Text not wrapped in braces is rejected before Gson runs, and a JSON parse error is
        // caught by runCatching and also gives null.
        if (!raw.startsWith("{") || !raw.endsWith("}")) return null

        val payload = runCatching {
            @Suppress("UNCHECKED_CAST")
            gson.fromJson(raw, Map::class.java) as Map<String, Any?>
        }.getOrNull() ?: return null

        // A missing, non-string or blank model rejects the whole payload, while did becomes null
        // unless it is a non-blank string.
        val productModel = payload["model"]
            ?.let { it as? String }
            ?.takeIf(String::isNotBlank)
            ?: return null

        val did = (payload["did"] as? String)?.takeIf(String::isNotBlank)
        val name = defaultDisplayName(productModel)
        return ScannedDevicePayload(did, productModel, name)
    }

    private fun ProductCatalogItem.toUiProduct(): ProductItem {
        // The display name falls back from name to model to a fixed placeholder.
        val displayProductName = name
            ?.takeIf(String::isNotBlank)
            ?: model?.takeIf(String::isNotBlank)
            ?: "未命名产品"
        // The id prefers model, else the display name, so products lacking both share the
        // placeholder id and an appended page keeps only the first of them.
        val stableId = model?.takeIf(String::isNotBlank) ?: displayProductName
        // isChildToothbrush is true only when type equals ToothbrushProductType.
        return ProductItem(
            id = stableId,
            name = displayProductName,
            model = model,
            iconUrl = icon,
            isChildToothbrush = type == ToothbrushProductType,
        )
    }

    private fun defaultDisplayName(productModel: String): String {
        return if (productModel.isBlank()) "智能牙刷" else "儿童牙刷"
    }

    data class ScannedDevicePayload(
        val did: String?,
        val productModel: String,
        val displayName: String,
    )

    private companion object {
        /**
         * Catalog type value that marks a product as a child toothbrush.
         */
        const val ToothbrushProductType = 2
        const val UnsupportedQrMessage = "请扫描牙刷设备二维码"
    }
}
