/*
 * Renders a bottom navigation bar from a list of item models supplied by the caller.
 * AppBottomNavBar draws a shadowed divider above a fixed-height row and hands each model to the
 * private AppBottomNavItem. Nothing here stores which item is selected: each model's selected flag
 * picks its tint, and taps go straight to its onClick. To move the highlight, the caller must pass
 * a new list.
 */
package com.velsano.toothbrush.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.bottomNavActive
import com.velsano.toothbrush.ui.theme.bottomNavInactive
import com.velsano.toothbrush.ui.theme.surfaceWhite

// 构成类：底部导航栏（仅 UI，不做业务处理）
@Composable
fun AppBottomNavBar(
    items: List<AppBottomNavItemModel>,
    modifier: Modifier = Modifier,
) {
    // navigationBarsPadding comes before background, so the surfaceWhite fill covers only the area
    // inside the system navigation-bar inset.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .background(surfaceWhite),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The thin shadow on the divider marks the bar's top edge against the content above it.
        HorizontalDivider(
            modifier = Modifier.shadow(
                elevation = 2.dp,
                ambientColor = Color(0x269CA4AC),
                spotColor = Color(0x269CA4AC)
            ),
            thickness = 1.dp,
            color = backgroundGray,
        )

        // 底部栏主体布局
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // SpaceBetween inside the 35dp side padding puts the first item at the left edge and
            // the last at the right. Any others are spread evenly between them, and a single item
            // sits at the start.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 35.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty list still draws the divider and an empty 56dp bar.
                items.forEach { item ->
                    AppBottomNavItem(item = item)
                }
            }
        }
    }
}

/**
 * The 18dp padding comes after clickable, so each tap target reaches 18dp past the icon and label
 * on both sides.
 */
@Composable
private fun AppBottomNavItem(item: AppBottomNavItemModel) {
    // The icon and label share one color, so a selected item changes both together.
    val color = if (item.selected) bottomNavActive else bottomNavInactive
    // Remembered so the same source is kept across recompositions of this item.
    val interactionSource = remember { MutableInteractionSource() }

    // 外层 Column：负责点击与垂直排列（图标-文字），点击无涟漪效果
    Column(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = item.onClick,
            )
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            painter = painterResource(id = item.iconRes),
            contentDescription = item.label,
            modifier = Modifier.size(24.dp),
            tint = color,
        )

        // A 24dp icon above a 20sp line makes about 44dp of content, centered in the 56dp row.
        Text(
            text = item.label,
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
    }
}
