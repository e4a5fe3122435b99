/*
 * Renders paired devices as a two-column grid of fixed-height white cards, each clickable as a
 * whole. DeviceListScreen maps each device to a DeviceCard, marking a card as expanded when its id
 * equals expandedMenuDeviceId, and forwards clicks to the caller's callbacks. For owned devices, a
 * card shows a 24dp menu button that records its bounds in root coordinates, so the caller can
 * anchor a dropdown at that rectangle. Which menu is open is held by the caller, not here; a card
 * only keeps its measured anchor bounds.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textPrimary

// 设备列表：白色圆角卡片，产品图偏出卡片底部，由卡片容器裁切多余部分。
private val DeviceCardShape = RoundedCornerShape(20.dp)
/**
 * One colour serves as both the ambient and the spot shadow colour, so the card shadow has a
 * single uniform tint.
 */
private val DeviceCardShadowColor = Color(0x269CA4AC)

@Composable
fun DeviceListScreen(
    devices: List<PairedDevice>,
    onDeviceClick: (PairedDevice) -> Unit = {},
    expandedMenuDeviceId: String? = null,
    onDeviceMenuClick: (PairedDevice, Rect) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier
            .fillMaxSize()
            .background(backgroundGray),
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The key joins id and index, so a list that repeats an id still gives unique keys, which
        // the lazy grid requires. Because the index is part of the key, moving a device to another
        // position gives it a new key, and its remembered card state starts over. When
        // expandedMenuDeviceId is null, no card is expanded.
        itemsIndexed(
            items = devices,
            key = { index, device -> "${device.id}-$index" },
        ) { _, device ->
            DeviceCard(
                device = device,
                expanded = device.id == expandedMenuDeviceId,
                onClick = { onDeviceClick(device) },
                onMenuClick = { anchorBounds -> onDeviceMenuClick(device, anchorBounds) },
            )
        }
    }
}

@Composable
private fun DeviceCard(
    device: PairedDevice,
    expanded: Boolean,
    onClick: () -> Unit,
    onMenuClick: (Rect) -> Unit,
) {
    // This is null until the menu button's first layout pass. Keying remember on device.id drops
    // the stale rectangle when the card starts showing a different device.
    var menuAnchorBounds by remember(device.id) { mutableStateOf<Rect?>(null) }
    // Each clickable area has its own interaction source, and both pass indication = null, so
    // neither the card nor the menu button shows a ripple.
    val cardInteractionSource = remember { MutableInteractionSource() }
    val menuInteractionSource = remember { MutableInteractionSource() }

    // 卡片高度固定；主图用 offset 放到卡片底部，超出卡片的部分被裁切。
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(208.dp)
            .shadow(
                elevation = 16.dp,
                shape = DeviceCardShape,
                ambientColor = DeviceCardShadowColor,
                spotColor = DeviceCardShadowColor,
            )
            .clip(DeviceCardShape)
            .background(surfaceWhite)
            .clickable(
                interactionSource = cardInteractionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The Text takes weight 1f, so a long name is ellipsized on one line instead of pushing
        // the menu button off the card.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 14.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = device.name,
                modifier = Modifier.weight(1f),
                color = textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // 更多按钮为 24、下拉箭头为 14.43x9.56。
            if (device.isOwner) {
                // onGloballyPositioned runs after each layout and stores the 24dp box's bounds in
                // root coordinates. If the button is tapped before any layout has happened, the
                // bounds are still null and the tap does nothing.
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .onGloballyPositioned { coordinates ->
                            menuAnchorBounds = coordinates.boundsInRoot()
                        }
                        .clickable(
                            interactionSource = menuInteractionSource,
                            indication = null,
                            onClick = { menuAnchorBounds?.let(onMenuClick) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Color.Unspecified keeps the drawable's own colours. The 1dp offset when
                    // expanded moves only where the icon is drawn, not its layout size.
                    Icon(
                        painter = painterResource(R.drawable.ic_dropdown_figma),
                        contentDescription = "${device.name}更多操作".localized(),
                        // 菜单展开时箭头上移 1dp。
                        modifier = Modifier
                            .size(width = 14.43.dp, height = 9.56.dp)
                            .offset(y = if (expanded) (-1).dp else 0.dp),
                        tint = Color.Unspecified,
                    )
                }
            }
        }
        // The image is aligned to the card's bottom-left corner and then shifted 27dp left and
        // 22dp down. At 217dp wide and 165dp tall, it spills past the card's left and bottom
        // edges, and the Box clip hides the overflow.
        Image(
            painter = painterResource(R.drawable.img_device_card_brush_figma),
            contentDescription = device.type,
            modifier = Modifier
                .align(Alignment.BottomStart)
                // 产品图位于 -27,22，尺寸 217×165。
                .offset(x = (-27).dp, y = 22.dp)
                .size(width = 217.dp, height = 165.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
