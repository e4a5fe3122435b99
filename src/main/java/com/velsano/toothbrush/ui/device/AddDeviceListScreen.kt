/*
 * Shows a product picker that follows the `uiState` flow of `AddDeviceViewModel`. On first
 * composition it requests the first page, then shows one of four full-screen states: loading, a
 * first-page error with retry, an empty message, or the product list. The list ends with an
 * optional footer item, and composing that footer triggers `loadMoreProducts`. The footer shows a
 * spinner or a retry link for the next page only. Each card loads a remote icon and uses one local
 * drawable as its placeholder, error and fallback image.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.theme.backgroundGray

private val ManualAddPageBackground: Color = backgroundGray
private val ManualAddShadowColor: Color = Color(0x4D9CA4AC)
private val ManualAddHintColor: Color = Color(0xFF8F96A3)
/**
 * One accent color is shared by every spinner and every retry link, both full-screen and in the
 * footer.
 */
private val ManualAddRetryColor: Color = Color(0xFFB7E51F)

/**
 * 设备添加页面——产品列表屏幕
 *
 * ## 自动加载更多 / 重试加载更多
 * 分页 footer 放入 LazyColumn item，只有用户滚动到底部可见时才依赖该区域：
 * - 底部 footer 的 `LaunchedEffect` 触发自动加载更多。
 * - 通过 `hasMoreProducts` 等状态控制 footer 是否继续显示。
 * - loading/error 只显示在底部 footer，不影响首次加载、空列表、重试整页等全屏状态。
 * - 失败时点击「点击重试」只重试加载更多，不调用 `loadProducts(force = true)` 重新请求第一页。
 */
@Composable
fun AddDeviceListScreen(
    viewModel: AddDeviceViewModel,
    onBack: () -> Unit = {},
    /**
     * 点击单个产品卡片时的回调。
     */
    onProductClick: (ProductItem) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The `by` delegate reads the latest emitted state, so each new emission recomposes the
    // branches below.
    val uiState by viewModel.uiState.collectAsState()

    // 首次进入页面加载第一页数据；失败不影响页面可用，可点击重试
    LaunchedEffect(Unit) {
        // `LaunchedEffect(Unit)` runs once when the screen enters composition, not on
        // recomposition. Leaving and re-entering composition runs it again.
        viewModel.loadProducts(force = true)
    }

    AppScreen(
        modifier = modifier,
        backgroundColor = ManualAddPageBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 自定义导航栏：返回按钮 + 居中标题。
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 77f.dp - 60f.dp, end = 16.dp)
                    .height(48.dp),
            ) {
                // A 48dp clickable box around the 48dp image makes the whole icon the touch target
                // for `onBack`.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(48.dp)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_goal_back_circle_figma),
                        contentDescription = localized("返回"),
                        modifier = Modifier.size(48.dp),
                    )
                }

                Text(
                    text = localized("手动添加"),
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.Black,
                    fontSize = 24.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            when {
                // Branch order decides precedence: loading beats error, and error beats empty. A
                // failed first load therefore shows its message and retry even though `products`
                // is still empty.
                uiState.isLoadingProducts -> ManualAddLoadingState()

                // Retry here repeats the same forced first-page request as the initial load. It is
                // not the load-more retry used by the footer.
                uiState.productLoadError != null -> ManualAddMessageState(
                    title = uiState.productLoadError.orEmpty(),
                    actionLabel = localized("点击重试"),
                    onAction = { viewModel.loadProducts(force = true) },
                )

                // This branch has no action, so the empty screen is plain text with no way to
                // reload.
                uiState.products.isEmpty() -> ManualAddMessageState(
                    title = localized("暂无可添加产品"),
                )

                else -> {
                    // The padding resolves to start 26 - 1 = 25dp and top 128 - 61 = 67dp.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(
                                start = 26f.dp - 1f.dp,
                                top = 128f.dp - 61f.dp,
                            ),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // 使用 LazyColumn 的 items API 渲染产品列表。
                        items(uiState.products) { product ->
                            ManualAddProductCard(
                                product = product,
                                onClick = { onProductClick(product) },
                            )
                        }

                        // 只有在确实需要展示“加载更多区域”时，才在列表末尾追加 footer item。
                        if (uiState.hasMoreProducts || uiState.isLoadingMoreProducts || uiState.productLoadMoreError != null) {
                            // The footer item exists only while there is a next page, one is
                            // loading, or loading it failed. After the last page, with no error,
                            // the list simply ends.
                            item {
                                // 用户滚到 footer 时自动触发下一页；用 key 区分页数据量，避免相同数量重复触发同一请求。
                                LaunchedEffect(uiState.products.size, uiState.hasMoreProducts) {
                                    // The guard reads `uiState` when the effect starts, so it
                                    // skips the request while a load is already running or an
                                    // error is showing.
                                    if (
                                        uiState.hasMoreProducts &&
                                        !uiState.isLoadingMoreProducts &&
                                        uiState.productLoadMoreError == null
                                    ) {
                                        viewModel.loadMoreProducts()
                                    }
                                }

                                // The retry link calls `loadMoreProducts` again and keeps the
                                // pages already loaded.
                                ManualAddPaginationFooter(
                                    isLoading = uiState.isLoadingMoreProducts,
                                    errorMessage = uiState.productLoadMoreError,
                                    onRetry = viewModel::loadMoreProducts,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the footer in the 163dp card column width (177 - 14), with 28dp of bottom space in every
 * state. If `isLoading` is true, only the spinner appears, even when an error is set. A non-null
 * `errorMessage` shows a fixed retry label, not the message text. When neither applies, the box
 * stays empty but still takes up its padding.
 */
@Composable
private fun ManualAddPaginationFooter(
    isLoading: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
) {
    // footer 尺寸与卡片列宽保持一致，避免 loading/error 文案把左侧列对齐打乱。
    Box(
        modifier = Modifier
            .width(177f.dp - 14f.dp)
            .padding(bottom = 28f.dp),
        contentAlignment = Alignment.Center,
    ) {
        when {
            isLoading -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = ManualAddRetryColor,
                )
            }

            errorMessage != null -> {
                Text(
                    text = localized("点击重试"),
                    modifier = Modifier.clickable(onClick = onRetry),
                    color = ManualAddRetryColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            else -> Unit
        }
    }
}

/**
 * Fills the space under the navigation bar with a centered spinner and a hint line. It is used
 * only for the first-page load.
 */
@Composable
private fun ManualAddLoadingState() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            CircularProgressIndicator(color = ManualAddRetryColor)
            Text(
                text = localized("正在加载产品列表"),
                color = ManualAddHintColor,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Draws centered hint text with 32dp side padding. It adds a tappable action only when both
 * `actionLabel` and `onAction` are non-null, so the empty-list call with neither shows text alone.
 */
@Composable
private fun ManualAddMessageState(
    title: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = 32.dp),
                color = ManualAddHintColor,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                textAlign = TextAlign.Center,
            )
            if (actionLabel != null && onAction != null) {
                Text(
                    text = actionLabel,
                    modifier = Modifier.clickable(onClick = onAction),
                    color = ManualAddRetryColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Draws a white 163 x 250dp card (177 - 14 by 300 - 50) with rounded corners. `shadow` comes
 * before `clip` so the shadow is drawn outside the clipped shape. `clickable` comes last so its
 * ripple stays inside the rounded corners.
 */
@Composable
private fun ManualAddProductCard(
    product: ProductItem,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .width(177f.dp - 14f.dp)
            .height(300f.dp - 50f.dp)
            .shadow(
                elevation = 16.dp,
                shape = RoundedCornerShape(20.dp),
                ambientColor = ManualAddShadowColor,
                spotColor = ManualAddShadowColor,
            )
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // The painter is resolved once and reused by both image branches below. `AsyncImage` uses
        // it as its placeholder, error and fallback image.
        val placeholderPainter = painterResource(R.drawable.img_manual_add_child_toothbrush_figma)

        // The image area is 91 x 182dp (115 - 24 by 230 - 48), centered at the top with a 22dp top
        // offset.
        val imageModifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = 22.dp)
            .width(115f.dp - 24f.dp)
            .height(230f.dp - 48f.dp)

        // A blank `iconUrl`, meaning empty or only whitespace, skips the network load and shows
        // the local image straight away.
        if (product.iconUrl.isNotBlank()) {
            // placeholder/error/fallback 复用本地图，避免远程图加载失败时空白。
            AsyncImage(
                model = product.iconUrl,
                contentDescription = product.name,
                modifier = imageModifier,
                placeholder = placeholderPainter,
                error = placeholderPainter,
                fallback = placeholderPainter,
                contentScale = ContentScale.Fit,
            )
        } else {
            Image(
                painter = placeholderPainter,
                contentDescription = product.name,
                modifier = imageModifier,
                contentScale = ContentScale.Fit,
            )
        }

        // The product name sits at the bottom center, 16dp above the card edge, on top of the same
        // box as the image.
        Text(
            text = product.name,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp),
            color = Color.Black,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
