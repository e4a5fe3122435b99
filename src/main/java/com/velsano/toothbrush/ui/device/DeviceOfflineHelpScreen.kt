/*
 * Shows a scrollable help page that explains why the device may be offline, in three numbered
 * groups, with a reconnect button below the list. DeviceOfflineHelpScreen stacks a top bar, a
 * scrolling column of OfflineSectionTitle headings and OfflineReasonCard bullet cards, and then
 * the button. Each heading, card text and button label goes through localized() before it is
 * shown. onBack and onReconnect default to empty lambdas, so the page can be shown without any
 * handlers.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppPageTopBar
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPlaceholder
import com.velsano.toothbrush.ui.theme.textPrimary

/**
 * 作用：设备已离线处理帮助页。
 */
@Composable
fun DeviceOfflineHelpScreen(
    onBack: () -> Unit = {},
    onReconnect: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    AppScreen(modifier = modifier, backgroundColor = backgroundGray) {
        AppPageTopBar(
            title = "设备已离线".localized(),
            onBack = onBack,
        )

        // weight(1f) gives this column the height left over by the top bar and the button, so long
        // text scrolls while the button stays below it. Because verticalScroll comes before
        // padding, the 24dp top gap sits inside the scrolled content and scrolls away with it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            OfflineSectionTitle("1、设备处于关机离线原因及解决办法".localized())
            OfflineReasonCard("设备电源未打开，请长按开机键重启设备".localized())
            OfflineReasonCard("电池电量耗尽关机，请将设备充满电后重启设备".localized())
            // heightIn sets only a minimum, so the longer texts get 92dp or 104dp floors instead
            // of the 76dp default, and any text longer still can grow the card.
            OfflineReasonCard(
                "设备未在充电中，且长时间无任务指令，设备自动进入关机状态保护电池寿命，请长按开机键开启设备".localized(),
                minHeight = 92.dp,
            )

            // The 16dp spacers separate the three groups.
            Spacer(Modifier.height(16.dp))
            OfflineSectionTitle("2、路由器Wi-Fi导致设备离线原因及解决办法".localized())
            OfflineReasonCard(
                "路由器处于故障中或网络不通畅，请检查并确认路由器状态后查看设备是否在线，若仍未解决，可重置设备Wi-Fi，再次连接设备".localized(),
                minHeight = 104.dp,
            )
            OfflineReasonCard(
                "Wi-Fi信号覆盖或信号不良好，设备可能放置在远离Wi-Fi信号区域，待信号恢复后设备自动上线".localized(),
            )
            OfflineReasonCard("路由器Wi-Fi名称或密码变更，可以尝试重新连接设备".localized())

            Spacer(Modifier.height(16.dp))
            OfflineSectionTitle("3、周围存在金属面板导致设备离线原因及解决办法".localized())
            OfflineReasonCard(
                "确认设备周围是否存在大件金属面板或含有电机的干扰源，如电冰箱、微波炉等。如存在，摆放设备时请尽量远离".localized(),
                minHeight = 92.dp,
            )

            // The trailing spacer leaves a gap, so the last card does not sit flush against the
            // button when the list is scrolled to the end.
            Spacer(Modifier.height(16.dp))
        }

        // padding comes before clip and background, so the 18dp sides and 24dp bottom stay outside
        // the pill. clickable comes after clip, so only the rounded shape responds to touch. A
        // 60dp height with a 30dp corner radius gives fully round ends.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, end = 18.dp, bottom = 24.dp)
                .height(60.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(primaryAccent)
                .clickable(onClick = onReconnect),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "重新连接".localized(),
                color = textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * 作用：显示离线帮助页的大分类标题。
 */
@Composable
private fun OfflineSectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = Color(0xFF464646),
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp,
    )
}

/**
 * 作用：显示单条原因说明卡片。
 */
@Composable
private fun OfflineReasonCard(text: String, minHeight: Dp = 76.dp) {
    // padding comes before heightIn, so the margin lies outside the white card and the minimum
    // applies to the card itself. With the 76dp default, the white card is at least 76dp tall and
    // the whole slot is at least 88dp, after adding 6dp above and below.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .heightIn(min = minHeight)
            .clip(RoundedCornerShape(14.dp))
            .background(surfaceWhite),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The bullet's 20dp line height matches the text's, so with Top alignment the bullet
            // lines up with the first line of text.
            Text(
                text = "•",
                color = textPlaceholder,
                fontSize = 20.sp,
                lineHeight = 20.sp,
            )
            // If the text is blank, the card shows only the bullet, with no spacer.
            if (text.isNotBlank()) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = text,
                    color = textHint,
                    fontSize = 16.sp,
                    lineHeight = 20.sp,
                )
            }
        }
    }
}
