/*
 * Provides the shared building blocks of the my page: settings rows stacked inside a rounded white
 * card, dividers between the rows, a top bar and the bottom tab bar. SettingsCard supplies a
 * Column scope, so SettingsRow and SettingsRowDivider entries stack vertically in it. MyTopBar and
 * BottomNavBar only forward to the common app bars. BottomNavBar keeps no selection state of its
 * own: the caller passes the tab index in and gets taps back through onTabSelected.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppBottomNavBar
import com.velsano.toothbrush.ui.common.AppBottomNavItemModel
import com.velsano.toothbrush.ui.common.AppPageTopBar
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.dividerColor
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPrimary

// 通用设置行：左侧 icon + 文案区，右侧说明文本和箭头。
@Composable
fun SettingsRow(
    title: String,
    modifier: Modifier = Modifier,
    iconRes: Int? = null,
    iconTint: Color = androidx.compose.ui.graphics.Color.Unspecified,
    value: String = "",
    showArrow: Boolean = true,
    trailingContent: (@Composable () -> Unit)? = null,
    onClick: () -> Unit = {},
) {
    // clickable comes before padding, so the tap area includes the 20dp and 18dp padding, not just
    // the content. onClick defaults to a no-op, so a row without a handler is still clickable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its 14dp gap are skipped together, so without an icon the title starts
        // right at the left padding.
        if (iconRes != null) {
            // The default Unspecified tint leaves the drawable in its own colors instead of
            // tinting it.
            androidx.compose.material3.Icon(
                painter = painterResource(iconRes),
                contentDescription = title,
                modifier = Modifier.size(20.dp),
                tint = iconTint,
            )
            Spacer(modifier = Modifier.width(14.dp))
        }

        // weight(1f) gives the title all leftover width, which pushes the trailing text and the
        // arrow to the right edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )

        // 尾部内容优先级：自定义 trailingContent > value 文案。
        if (trailingContent != null) {
            // The 12dp spacer is added even when showArrow is false, so trailing content then sits
            // 12dp plus the padding away from the edge.
            trailingContent()
            Spacer(modifier = Modifier.width(12.dp))
        } else if (value.isNotEmpty()) {
            // An empty value draws neither the text nor its spacer, so an empty string means no
            // trailing text.
            Text(
                text = value,
                color = textHint,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(modifier = Modifier.width(12.dp))
        }

        // showArrow 控制是否显示右侧导航箭头。
        if (showArrow) {
            // A null contentDescription keeps this arrow out of accessibility, unlike the leading
            // icon, which reuses the title.
            androidx.compose.material3.Icon(
                painter = painterResource(R.drawable.ic_my_row_arrow_figma),
                contentDescription = null,
                modifier = Modifier.size(width = 8.dp, height = 14.dp),
                tint = androidx.compose.ui.graphics.Color.Unspecified,
            )
        }
    }
}

// 设置卡片容器：统一白色背景、圆角和浅阴影。
@Composable
fun SettingsCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // shadow comes before clip, so the clip does not cut off the shadow. clip comes before
    // background, so the white fill only covers the rounded shape. The last 2dp padding sits
    // inside the white area, above the first row and below the last.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 8.dp,
                shape = RoundedCornerShape(24.dp),
                ambientColor = androidx.compose.ui.graphics.Color(0x0A000000),
                spotColor = androidx.compose.ui.graphics.Color(0x0A000000),
            )
            .clip(RoundedCornerShape(24.dp))
            .background(surfaceWhite)
            .padding(vertical = 2.dp),
        content = content,
    )
}

// 设置行分割线：左右两侧留有缩进。
@Composable
fun SettingsRowDivider() {
    // The 20dp inset matches SettingsRow's horizontal padding, so the line aligns with the row
    // content and not with the card edge.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 20.dp),
        thickness = 0.5.dp,
        color = dividerColor,
    )
}

// 我的页顶栏：复用通用页面顶栏。
@Composable
fun MyTopBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AppPageTopBar(title = title, onBack = onBack, modifier = modifier)
}

/**
 * Tabs map to fixed indices: 0 is discover, 1 is device and 2 is my page. A selectedTab outside
 * 0..2 marks no tab as selected.
 */
@Composable
fun BottomNavBar(
    selectedTab: Int,
    modifier: Modifier = Modifier,
    onTabSelected: (Int) -> Unit,
) {
    // The three item models are rebuilt on every recomposition. For example, with selectedTab = 1
    // only the device item is selected, and tapping the my item calls onTabSelected(2); the
    // highlight changes only when the caller passes the new index back in.
    AppBottomNavBar(
        items = listOf(
            AppBottomNavItemModel(
                iconRes = R.drawable.ic_discover,
                label = localized("发现"),
                selected = selectedTab == 0,
                onClick = { onTabSelected(0) },
            ),
            AppBottomNavItemModel(
                iconRes = R.drawable.ic_bottom_device_figma,
                label = localized("设备"),
                selected = selectedTab == 1,
                onClick = { onTabSelected(1) },
            ),
            AppBottomNavItemModel(
                iconRes = R.drawable.ic_my,
                label = localized("我的"),
                selected = selectedTab == 2,
                onClick = { onTabSelected(2) },
            ),
        ),
        modifier = modifier,
    )
}

// 设置卡片预览
@Preview(showBackground = true)
@Composable
private fun SettingsCardPreview() {
    // The gray backdrop and 16dp padding make the white card and its shadow visible in the
    // preview.
    Box(
        modifier = Modifier
            .background(backgroundGray)
            .padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        SettingsCard {
            // With no iconRes and the default showArrow, this row shows the title, the value text
            // and the arrow.
            SettingsRow(
                title = localized("通知"),
                value = localized("未开启"),
            )
            SettingsRowDivider()
            SettingsRow(
                title = localized("公制"),
                value = localized("m"),
            )
        }
    }
}
