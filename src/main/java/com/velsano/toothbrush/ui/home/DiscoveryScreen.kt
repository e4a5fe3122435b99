/*
 * Renders a discovery tab where a row of category chips, or a horizontal swipe, picks one of three
 * categories, and the area below shows a banner, a product grid or an image for that category.
 * Selection is held in one remembered id in DiscoveryScreen. Its index drives both the chip row's
 * scroll position and the swipe handler. Tapping the content passes the matching article's title
 * to onArticleClick. ArticleDetailScreen then looks that title up in the same article list to
 * build a detail page. Categories, articles and the content branches are tied together only by the
 * shared id strings, so adding a category means adding matching entries in each place.
 */
package com.velsano.toothbrush.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppPageTopBar
import com.velsano.toothbrush.ui.theme.BackgroundGray
import com.velsano.toothbrush.ui.theme.CategoryChipSelectedBg
import com.velsano.toothbrush.ui.theme.CategoryIconBg
import com.velsano.toothbrush.ui.theme.PrimaryPurple
import com.velsano.toothbrush.ui.theme.SurfaceWhite
import com.velsano.toothbrush.ui.theme.TextHint
import com.velsano.toothbrush.ui.theme.TextPrimary
import com.velsano.toothbrush.ui.theme.TextSecondary

/**
 * Order matters here: it sets the chip order, the swipe order (a left swipe moves to the next
 * index) and the initial selection, which is the first entry.
 */
val discoveryCategories = listOf(
    DiscoveryCategory("events", "活动专区"),
    DiscoveryCategory("guide", "使用指南"),
    DiscoveryCategory("dental", "护牙科普"),
)

/**
 * The first positional argument is the category id the tap handler matches against, and only the
 * earliest article per id is reachable. The title doubles as the navigation key that
 * ArticleDetailScreen matches, so titles must stay unique. An empty date is shown as an empty line
 * on the detail page.
 */
val discoveryArticles = listOf(
    DiscoveryArticle(
        "events",
        title = "活动专区",
        summary = "Turn the Daily \"Brushing Battle\" into a Gamified Adventure",
        date = "",
    ),
    DiscoveryArticle(
        "guide",
        title = "使用指南",
        summary = "从刷牙节奏、陪伴方式和工具选择入手，让孩子更愿意主动坚持刷牙。",
        date = "2026-02-25",
    ),
    DiscoveryArticle(
        "dental",
        title = "护牙科普",
        summary = "了解刷头磨损信号、建议更换周期，以及不同使用频率下的维护建议。",
        date = "2026-02-18",
    ),
)

/**
 * DiscoveryGuideGrid reads indices 0, 1 and 2 directly, so this list needs at least three entries;
 * with fewer it throws IndexOutOfBoundsException, and any extra entries are never shown.
 */
private val discoveryGuideProducts = listOf(
    DiscoveryGuideProduct(
        imageRes = R.drawable.img_discovery_guide_toothbrush_purple_figma,
        description = "紫色牙刷",
    ),
    DiscoveryGuideProduct(
        imageRes = R.drawable.img_discovery_guide_toothbrush_cream_figma,
        description = "米色牙刷",
    ),
    DiscoveryGuideProduct(
        imageRes = R.drawable.img_discovery_guide_toothbrush_pink_figma,
        description = "粉色牙刷",
    ),
)

/**
 * Takes no category from outside: selection starts at the first category on each new composition.
 * onArticleClick receives the raw, unlocalized article title.
 */
@Composable
fun DiscoveryScreen(
    modifier: Modifier = Modifier,
    onArticleClick: (String) -> Unit = {},
) {
    // remember keeps the id across recompositions but not across configuration changes, so a
    // rotation returns to the first category; first() throws if the category list is empty.
    var selectedCategory by remember { mutableStateOf(discoveryCategories.first().id) }
    val categoryListState = rememberLazyListState()
    // indexOfFirst gives -1 for an unknown id, and coerceAtLeast(0) maps that to 0, so the scroll
    // effect and the swipe arithmetic never work from a negative index.
    val selectedCategoryIndex = discoveryCategories
        .indexOfFirst { it.id == selectedCategory }
        .coerceAtLeast(0)
    val density = LocalDensity.current
    // Converts the threshold to pixels, the unit the drag deltas arrive in; at a density of 2.75,
    // for example, 48dp becomes 132px.
    val swipeThresholdPx = with(density) { 48.dp.toPx() }

    // Out-of-range indices are ignored, so swiping past either end does nothing.
    fun selectCategoryAt(index: Int) {
        discoveryCategories.getOrNull(index)?.let { selectedCategory = it.id }
    }

    // Keyed on the index, this restarts on every selection change, whether from a tap or a swipe,
    // cancelling any scroll still running and animating the chosen chip to the start of the row
    // (clamped where the list ends).
    LaunchedEffect(selectedCategoryIndex) {
        categoryListState.animateScrollToItem(selectedCategoryIndex)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(BackgroundGray)
            .testTag("discoverySwipeArea")
            // A horizontal swipe beyond the threshold moves to the neighbouring category.
            .pointerInput(selectedCategoryIndex) {
                // pointerInput restarts this block whenever selectedCategoryIndex changes, so the
                // callbacks below read the current index rather than the one from an earlier
                // composition; totalDrag is reset on start and on cancel so each gesture sums only
                // its own movement.
                var totalDrag = 0f
                detectHorizontalDragGestures(
                    onDragStart = { totalDrag = 0f },
                    onDragEnd = {
                        when {
                            // A negative sum means the finger moved left; with a 132px threshold,
                            // a drag summing -150px selects the next category, while -100px
                            // matches neither branch and leaves the selection unchanged. Exactly
                            // the threshold counts.
                            totalDrag <= -swipeThresholdPx -> {
                                selectCategoryAt(selectedCategoryIndex + 1)
                            }

                            // A rightward drag asks for the previous index; from index 0 that is
                            // -1, which selectCategoryAt ignores.
                            totalDrag >= swipeThresholdPx -> {
                                selectCategoryAt(selectedCategoryIndex - 1)
                            }
                        }
                    },
                    onDragCancel = { totalDrag = 0f },
                    onHorizontalDrag = { change, dragAmount ->
                        totalDrag += dragAmount
                        change.consume()
                    },
                )
            }
            .statusBarsPadding()
            .padding(horizontal = 14.dp),
    ) {
        Spacer(modifier = Modifier.height(27.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = "发现".localized(),
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 6.dp),
                color = TextPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 32.sp,
            )
            // A corner radius of half the 48dp size makes this box a circle.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(SurfaceWhite),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_discovery_top_action_figma),
                    contentDescription = "发现分类入口".localized(),
                    modifier = Modifier.size(48.dp),
                    tint = TextPrimary,
                )
            }
        }

        Spacer(modifier = Modifier.height(15.dp))

        // With zero spacing the 88dp chip columns touch, so the visible gaps between chips come
        // only from each chip's 4dp horizontal padding.
        LazyRow(
            state = categoryListState,
            horizontalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // The ids serve as LazyRow keys, so they must be unique, since duplicate keys throw.
            // They must also match the branches of the content's when (selectedCategory) below.
            items(items = discoveryCategories, key = { it.id }) { category ->
                val selected = category.id == selectedCategory
                // A tap sets the same state as a swipe, so both paths trigger the scroll effect
                // and the content switch.
                Column(
                    modifier = Modifier
                        .width(88.dp)
                        .clickable { selectedCategory = category.id },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(CategoryIconBg),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_discover),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = PrimaryPurple,
                        )
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // The outer padding is applied before the height, so the box takes 47dp in
                    // total while the background covers 43dp. The inner 14dp vertical padding then
                    // leaves 43 − 28 = 15dp for the 14sp label, so a larger font scale can clip
                    // it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp, vertical = 2.dp)
                            .height(43.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (selected) CategoryChipSelectedBg else SurfaceWhite,
                            )
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = category.label.localized(),
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = TextPrimary,
                                fontSize = 14.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            ),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }

        // The gap depends on the id string: only "guide" gets 22dp, and every other id falls
        // through to 28dp.
        Spacer(
            modifier = Modifier.height(
                when (selectedCategory) {
                    "guide" -> 22.dp
                    else -> 28.dp
                }
            ),
        )

        // Tapping the content opens the article of the selected category.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // firstOrNull returns null when no article has the selected id, and then the
                    // tap does nothing.
                    discoveryArticles.firstOrNull { it.categoryId == selectedCategory }
                        ?.let { onArticleClick(it.title) }
                }
                .testTag("discoveryContent"),
            contentAlignment = Alignment.TopStart,
        ) {
            // There is no else branch, so an id without a case leaves this box empty but still
            // clickable.
            when (selectedCategory) {
                "events" -> DiscoveryEventBanner()
                "guide" -> DiscoveryGuideGrid()
                "dental" -> DiscoveryDentalCareImage()
            }
        }
    }
}

/**
 * The box takes its height from its width: padding is applied before aspectRatio, so on a
 * 347dp-wide area the image is 329dp wide and 186dp tall. The Image has no description, so the
 * box's semantics give the only spoken label.
 */
@Composable
private fun DiscoveryEventBanner() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 9.dp)
            .aspectRatio(329f / 186f)
            .clip(RoundedCornerShape(20.dp))
            .semantics { contentDescription = "活动专区 Banner".localized() },
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.img_discovery_event_banner_figma),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Uses the same layout as the banner, with a 329:185 ratio and 21dp corners; Crop fills the box
 * and trims any overflow at the edges.
 */
@Composable
private fun DiscoveryDentalCareImage() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 9.dp)
            .aspectRatio(329f / 185f)
            .clip(RoundedCornerShape(21.dp))
            .semantics { contentDescription = "护牙科普图片".localized() },
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.img_discovery_dental_care_figma),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Shows two cards in the first row and one in the second, each row aligned to the start. The fixed
 * card widths mean the first row needs 170 + 7 + 170 = 347dp, whatever the available width.
 */
@Composable
private fun DiscoveryGuideGrid() {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            DiscoveryGuideCard(product = discoveryGuideProducts[0])
            DiscoveryGuideCard(product = discoveryGuideProducts[1])
        }
        Row(
            verticalAlignment = Alignment.Top,
        ) {
            DiscoveryGuideCard(product = discoveryGuideProducts[2])
        }
    }
}

/**
 * The fixed 170×200dp size ignores the parent width; Crop scales the image to cover the box, and
 * clip trims the overflow to the 20dp rounded corners.
 */
@Composable
private fun DiscoveryGuideCard(product: DiscoveryGuideProduct) {
    Box(
        modifier = Modifier
            .size(width = 170.dp, height = 200.dp)
            .clip(RoundedCornerShape(20.dp))
            .semantics { contentDescription = product.description.localized() },
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(product.imageRes),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Shows a not-found message when no article matches the given title. Otherwise it shows the title,
 * the date, a placard repeating the title, the localized summary and a fixed body text. A title
 * with no match in either its raw or localized form lands in the not-found branch.
 */
@Composable
fun ArticleDetailScreen(
    articleTitle: String,
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The title may arrive either raw or already localized.
    val article = discoveryArticles.firstOrNull { it.title == articleTitle || it.title.localized() == articleTitle }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(BackgroundGray),
    ) {
        AppPageTopBar(
            title = "文章详情".localized(),
            onBack = onBack,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(modifier = Modifier.height(20.dp))

            // When the lookup fails, only this message appears under the top bar, which keeps its
            // back action.
            if (article == null) {
                Text(
                    text = "文章不存在".localized(),
                    color = TextPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                Text(
                    text = article.title.localized(),
                    color = TextPrimary,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )

                Spacer(modifier = Modifier.height(8.dp))

                // The date is shown verbatim, neither localized nor reformatted, so an empty date
                // still takes up one 13sp line followed by the 20dp spacer.
                Text(
                    text = article.date,
                    color = TextHint,
                    fontSize = 13.sp,
                )

                Spacer(modifier = Modifier.height(20.dp))

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(CategoryChipSelectedBg),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = article.title.localized(),
                        modifier = Modifier.padding(horizontal = 24.dp),
                        color = TextPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                Text(
                    text = article.summary.localized(),
                    color = TextSecondary,
                    fontSize = 16.sp,
                    lineHeight = 26.sp,
                )

                Spacer(modifier = Modifier.height(16.dp))

                // This body text is the same for every article; only the title, date and summary
                // above vary with the lookup.
                Text(
                    text = "为了更贴近 Figma 中的信息内容流，这里补齐了文章详情阅读页。本地 Demo 场景下，会根据你点击的文章标题展示对应详情内容，后续若接入后端可直接替换为真实文章正文。".localized(),
                    color = TextPrimary,
                    fontSize = 15.sp,
                    lineHeight = 24.sp,
                )
            }
        }
    }
}
