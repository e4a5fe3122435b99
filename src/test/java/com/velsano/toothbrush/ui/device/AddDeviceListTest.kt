/*
 * Tests AddDeviceViewModel's paged product loading, alone and behind AddDeviceListScreen. The view
 * model is given a loader function from (page, pageSize) to a Result of ProductListResponse and
 * keeps the growing list, a has-more flag and a load-more error in uiState. The first test loads
 * real products and checks that tapping one hands it to onProductClick. The second test uses a
 * synthetic 60-item catalogue whose page 2 fails once, to check appending and retrying.
 */
package com.velsano.toothbrush.ui.device

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velsano.toothbrush.data.network.ApiClient
import com.velsano.toothbrush.data.network.BackendSession
import com.velsano.toothbrush.data.provisioning.DeviceRepository
import com.velsano.toothbrush.data.provisioning.ProductCatalogItem
import com.velsano.toothbrush.data.provisioning.ProductListResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Add from the product list: the backend's products, picked from AddDeviceListScreen; paging rules. */
@RunWith(RobolectricTestRunner::class)
class AddDeviceListTest {
    /**
     * A ComponentActivity host is enough, because the screen is given its view model directly.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun listsTheBackendProductsAndHandsThePickedOneOn() {
        BackendSession().signIn()
        val repository = DeviceRepository(ApiClient.deviceApi)
        // Type 2 restricts the catalogue to the products this screen lists.
        val viewModel = AddDeviceViewModel({ page, pageSize -> repository.getProducts(type = 2, page = page, pageSize = pageSize) })
        var picked: ProductItem? = null
        compose.setContent { AddDeviceListScreen(viewModel = viewModel, onProductClick = { picked = it }) }

        // Each poll idles Compose first, and runCatching turns the missing node into false, so the
        // wait keeps going until the product appears.
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            runCatching { compose.onNodeWithText("智能牙刷 T2").assertExists() }.isSuccess
        }
        // The view model keeps the backend's order.
        assertEquals(listOf("T1", "T2", "K1"), viewModel.uiState.value.products.map { it.model })
        compose.onNodeWithText("智能牙刷 T2").performClick()
        assertEquals("T2", picked?.model)
    }

    @Test
    fun nextPageAppendsAndAFailedPageIsRetriedWithoutLosingTheList() {
        var failNext = true
        // The page size is chosen by the view model; the loader only slices the 60-item range it
        // is asked for.
        val viewModel = AddDeviceViewModel({ page, pageSize ->
            if (page == 2 && failNext) {
                failNext = false
                Result.failure(IllegalStateException("网络错误"))
            } else {
                // Page 1 with size 50 gives items 0 to 49, and page 2 gives 50 to 59, because
                // minOf caps the range at totalNum 60.
                val first = (page - 1) * pageSize
                val items = (first until minOf(first + pageSize, 60)).map { ProductCatalogItem(name = "P$it", model = "M$it", type = 2) }
                Result.success(ProductListResponse(products = items, page = page, pageSize = pageSize, totalNum = 60))
            }
        })
        viewModel.loadProducts()
        // The view model resumes on the main looper, so that looper is drained before state is
        // read.
        ShadowLooper.idleMainLooper()
        // 50 loaded out of 60 leaves more to fetch.
        assertTrue(viewModel.uiState.value.hasMoreProducts)

        viewModel.loadMoreProducts()
        ShadowLooper.idleMainLooper()
        // The exception's message becomes the load-more error, and the 50 items already loaded
        // stay.
        assertEquals("网络错误", viewModel.uiState.value.productLoadMoreError)
        assertEquals(50, viewModel.uiState.value.products.size)

        viewModel.loadMoreProducts()
        ShadowLooper.idleMainLooper()
        // The retry appends the last 10, and with 60 of 60 loaded there is nothing more to load.
        assertEquals(60, viewModel.uiState.value.products.size)
        assertFalse(viewModel.uiState.value.hasMoreProducts)
    }
}
