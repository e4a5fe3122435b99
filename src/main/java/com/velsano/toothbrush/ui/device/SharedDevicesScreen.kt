/*
 * Renders the device sharing page with two tabs: devices the user can share and devices others
 * have shared with the user. All display state comes from SharedDevicesViewModel's uiState flow,
 * and taps go back to the view model through selectTab and loadMoreAcceptedDevices. On entry the
 * screen starts one load and shows any pending toast once before consuming it. The content area
 * shows exactly one of four things: a loader, an empty message, the share list or the accepted
 * list. The accepted list pages itself through a footer item that asks for more whenever it is
 * composed.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPrimary
import com.velsano.toothbrush.ui.theme.textSecondary

/** 共享设备页顶部 tab：白底胶囊、高亮选中态。 */
private val SharedDeviceTabBackground = Color(0xFFFFFFFF)
/**
 * Fill for the selected tab; unselected tabs are transparent, so the row's white background shows
 * through.
 */
private val SharedDeviceTabSelected = Color(0xFFE2FB7B)
/**
 * Shadow tint shared by both card types and passed as both the ambient and the spot color.
 */
private val SharedDeviceCardShadow = Color(0x14000000)
/** 未选中 tab 文字：#B1ACA2。 */
private val SharedDeviceTabUnselectedText = Color(0xFFB1ACA2)

/**
 * Used for both shadow and clip so the drawn shadow outline matches the clipped card background;
 * the top-start corner is rounder-cut than the other three.
 */
private val SharedDeviceCardShape = RoundedCornerShape(
    topStart = 20.dp,
    topEnd = 31.dp,
    bottomEnd = 31.dp,
    bottomStart = 31.dp
)

/** 设备共享页面。 */
@Composable
fun SharedDevicesScreen(
    viewModel: SharedDevicesViewModel,
    onBack: () -> Unit = {},
    onDeviceClick: (PairedDevice) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Each new uiState emission recomposes the screen, and every branch below reads this snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Keyed on the view model, so the load runs when this instance first enters composition, not
    // on every recomposition.
    LaunchedEffect(viewModel) { viewModel.loadSharedDevices(true) }
    // Keyed on the message: a non-null value shows one toast, then consumeToastMessage clears it,
    // so the key becomes null and the restarted effect does nothing.
    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let { message ->
            showLocalizedToast(context, message)
            viewModel.consumeToastMessage()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundGray)
    ) {
        DeviceSettingsTopBar(
            title = localized("共享设备"),
            onBack = onBack,
            bottomPadding = 16.dp
        )
        // The selected tab lives in view model state, so it is not held locally and follows
        // whatever selectTab stores.
        SharedDevicesTabs(
            selectedTab = uiState.selectedTab,
            onTabSelected = viewModel::selectTab,
            modifier = Modifier.padding(horizontal = 18.dp)
        )
        Spacer(modifier = Modifier.height(20.dp))
        // Branch order matters. The spinner wins only while both lists are empty, so a reload with
        // existing data keeps the lists visible. For example, isLoading true with three share
        // devices falls through to the share list.
        when {
            uiState.isLoading && uiState.shareDevices.isEmpty() && uiState.acceptedDevices.isEmpty() -> {
                // 首次加载且两 tab 都还没数据时短暂居中转圈。
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = textPrimary)
                }
            }
            // Emptiness is read from the state's own flags rather than the list sizes, so the view
            // model decides when the empty message replaces the list.
            uiState.selectedTab == SharedDeviceTab.SHARE && uiState.isShareEmpty -> {
                SharedDevicesEmptyState(localized("暂无已配网设备，无法共享给好友"))
            }
            uiState.selectedTab == SharedDeviceTab.ACCEPT && uiState.isAcceptEmpty -> {
                SharedDevicesEmptyState(localized("还没有好友给您共享设备"))
            }
            uiState.selectedTab == SharedDeviceTab.SHARE -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 18.dp, top = 0.dp, end = 18.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    // Keys keep item identity stable across reloads; LazyColumn requires them to
                    // be unique, so two devices with the same id would fail at runtime.
                    items(uiState.shareDevices, key = { it.id }) { device ->
                        ShareableDeviceCard(
                            device = device,
                            onClick = { onDeviceClick(device) }
                        )
                    }
                }
            }
            else -> {
                // Reached for the accept tab once the spinner and empty cases above have not
                // matched.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 18.dp, top = 0.dp, end = 18.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    // 接受共享列表分页：页脚进入列表时加载下一页；
                    // 页脚显示加载中或点击重试。
                    items(uiState.acceptedDevices, key = { it.id }) { device ->
                        AcceptedDeviceCard(device = device)
                    }
                    // The footer exists only while another page may exist, a page is loading, or a
                    // page load failed; when all three are false, the list simply ends.
                    if (uiState.acceptedHasMore || uiState.isAcceptedLoadingMore || uiState.acceptedLoadMoreErrorMessage != null) {
                        item {
                            // Runs when the footer item is composed, that is, when it scrolls into
                            // view. Keying on list size and hasMore makes it run again after each
                            // appended page. For example, if 20 items grow to 40 and the footer is
                            // still on screen, the next page is requested at once.
                            LaunchedEffect(uiState.acceptedDevices.size, uiState.acceptedHasMore) {
                                // Skips the request while a page is already loading, so a
                                // recomposition does not start a second concurrent load.
                                if (uiState.acceptedHasMore && !uiState.isAcceptedLoadingMore) {
                                    viewModel.loadMoreAcceptedDevices()
                                }
                            }
                            // Retry calls the same load-more method directly, without the hasMore
                            // and loading checks used by the effect.
                            SharedDevicesPaginationFooter(
                                isLoading = uiState.isAcceptedLoadingMore,
                                errorMessage = uiState.acceptedLoadMoreErrorMessage,
                                onRetry = viewModel::loadMoreAcceptedDevices
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SharedDevicesTabs(
    selectedTab: SharedDeviceTab,
    onTabSelected: (SharedDeviceTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // The fixed 58dp height minus 5dp vertical padding on each side leaves 48dp for the tab pills,
    // which fill it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(58.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(SharedDeviceTabBackground)
            .padding(horizontal = 4.dp, vertical = 5.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both tabs get weight 1f, so they split the row width equally.
        SharedDevicesTabItem(
            text = localized("分享"),
            selected = selectedTab == SharedDeviceTab.SHARE,
            onClick = { onTabSelected(SharedDeviceTab.SHARE) },
            modifier = Modifier.weight(1f)
        )
        SharedDevicesTabItem(
            text = localized("接受"),
            selected = selectedTab == SharedDeviceTab.ACCEPT,
            onClick = { onTabSelected(SharedDeviceTab.ACCEPT) },
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun SharedDevicesPaginationFooter(
    isLoading: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit
) {
    // 页脚状态：加载中转圈，出错时点击重试。
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // Loading takes precedence over an error; with neither, the box still keeps its 12dp top
        // and bottom padding but draws nothing.
        when {
            isLoading -> CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = textPrimary
            )
            // Only a generic retry label is shown, not the error text itself, and only the text is
            // tappable, not the whole footer row.
            errorMessage != null -> Text(
                text = localized("点击重试"),
                modifier = Modifier.clickable(onClick = onRetry),
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            else -> Unit
        }
    }
}

@Composable
private fun SharedDevicesTabItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // With indication set to null there is no ripple, so the selected fill is the only visual
    // feedback for a tap.
    val interactionSource = remember { MutableInteractionSource() }
    // fillMaxSize inside the padded row gives each pill the row's inner height, and the 26dp clip
    // rounds the highlight.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(26.dp))
            .background(if (selected) SharedDeviceTabSelected else Color.Transparent)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (selected) textPrimary else SharedDeviceTabUnselectedText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp
        )
    }
}

@Composable
private fun SharedDevicesEmptyState(text: String) {
    // 空状态整块居中。
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The horizontal padding keeps long empty-state messages from touching the screen edges.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 24.dp),
            color = textHint,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp
        )
    }
}

/**
 * Clickable comes after clip, so the ripple is clipped to the card shape, and before padding, so
 * the whole card including the padding is tappable.
 */
@Composable
fun ShareableDeviceCard(
    device: PairedDevice,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 18.dp,
                shape = SharedDeviceCardShape,
                ambientColor = SharedDeviceCardShadow,
                spotColor = SharedDeviceCardShadow
            )
            .clip(SharedDeviceCardShape)
            .background(surfaceWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f lets the text column take all width left over after the arrow icon, so long
        // names ellipsize instead of pushing the arrow off the card.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = device.name,
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 22.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(6.dp))
            // The label depends only on whether shareUserIds has any entry: a non-empty list shows
            // the shared label, and an empty one shows the not-shared label.
            Text(
                text = localized(if (device.shareUserIds.isNotEmpty()) "已共享" else "未共享"),
                color = textHint,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp
            )
        }
        // Unspecified tint keeps the drawable's own colors instead of recoloring it.
        Icon(
            painter = painterResource(R.drawable.ic_my_row_arrow_figma),
            contentDescription = localized("查看设备共享详情"),
            modifier = Modifier.size(width = 8.dp, height = 14.dp),
            tint = Color.Unspecified
        )
    }
}

/**
 * Looks the same as the shareable card but has no click handler. Its subtitle and permission
 * strings come from the device and are passed through localized as they are.
 */
@Composable
fun AcceptedDeviceCard(device: AcceptedSharedDevice) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 18.dp,
                shape = SharedDeviceCardShape,
                ambientColor = SharedDeviceCardShadow,
                spotColor = SharedDeviceCardShadow
            )
            .clip(SharedDeviceCardShape)
            .background(surfaceWhite)
            .padding(horizontal = 22.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes the width not used by the permission label, so the name and
        // subtitle ellipsize first.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = device.name,
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 22.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = localized(device.subtitle),
                color = textHint,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The permission label has no line limit or ellipsis, so long text can wrap onto more
        // lines and make the card taller.
        Text(
            text = localized(device.permissionText),
            color = textSecondary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp
        )
    }
}
